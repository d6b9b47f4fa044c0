/*
 * Holds one step's settings in an SOP template, created through the Lombok builder; enabled,
 * minStepIndex and maxStepIndex are boxed so a step can leave them null.
 */
package com.veldevel.ocp.service.sop.template;

import com.veldevel.ocp.service.sop.enums.SopStepKind;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SopStepConfig {

    private int stepIndex;

    private String stepKey;

    private SopStepKind stepKind;

    private boolean autoRun;

    private Boolean enabled;

    private boolean blockNext;

    private boolean editable;

    private boolean userMovable;

    private Integer minStepIndex;

    private Integer maxStepIndex;

    private List<String> requiredParamKeys;
}
