/*
 * Declares what an SOP template supplies: its type, default steps, parameter hint keys and
 * constraint key.
 */
package com.veldevel.ocp.service.sop.template;

import com.veldevel.ocp.service.sop.enums.SopType;

import java.util.List;

public interface SopTemplateProvider {

    SopType getSopType();

    List<SopStepConfig> getDefaultSteps();

    List<String> getTargetParamHintKeys();

    String getConstraintKey();
}
