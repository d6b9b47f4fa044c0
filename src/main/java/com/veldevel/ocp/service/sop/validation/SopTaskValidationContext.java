/*
 * Carries the SOP type, its target parameter map and its configured steps into a
 * SopTypeDefinition's validate call, built through the Lombok builder or constructors.
 */
package com.veldevel.ocp.service.sop.validation;

import com.veldevel.ocp.service.sop.enums.SopType;
import com.veldevel.ocp.service.sop.template.SopStepConfig;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SopTaskValidationContext {

    private SopType sopType;

    private Map<String, Object> targetParam;

    private List<SopStepConfig> steps;

}
