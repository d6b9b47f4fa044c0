/*
 * Lombok value holder pairing a parameter type and pipeline status with a list of config
 * parameters, built through the generated fluent builder.
 */
package com.veldevel.ocp.service.parameter.model;

import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.PipelineStatus;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ConfigParameterTypeParams {

    private ParameterType parameterType;
    private PipelineStatus pipelineStatus;
    private List<ConfigParameter> configParameterList;
}
