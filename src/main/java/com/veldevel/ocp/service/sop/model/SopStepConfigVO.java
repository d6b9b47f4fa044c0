/*
 * Holds the settings of one SOP step as a mutable bean, with Lombok generating accessors,
 * equals/hashCode, an empty and an all-fields constructor, and a builder.
 */
package com.veldevel.ocp.service.sop.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SopStepConfigVO {
    private Integer stepIndex;
    private String stepKey;
    private String stepName;
    private String stepKind;
    private String stepDescription;
    /**
     * These flags are boxed, so each can be null as well as true or false.
     */
    private Boolean autoRun;
    private Boolean enabled;
    private Boolean blockNext;
    private Boolean editable;
    private Boolean userMovable;
    private Integer minStepIndex;
    private Integer maxStepIndex;
}
