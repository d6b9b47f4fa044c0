/*
 * Lombok builder-built description of one configuration parameter: its type, service, module,
 * bounds, values, descriptions and restart flag.
 */
package com.veldevel.ocp.service.parameter.model;

import com.veldevel.ocp.core.constant.parameter.ModuleName;
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.ServiceType;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ConfigParameter {
    private String name;
    /**
     * Lombok still derives getParameterType and setParameterType from this capitalised field name.
     */
    private ParameterType ParameterType;
    private ServiceType serviceType;
    private ModuleName moduleName;
    private String defaultValue;
    /**
     * Bounds and values are plain strings, so nothing here checks them against each other.
     */
    private String minValue;
    private String maxValue;
    private String currentValue;
    private String description;
    private String descriptionEn;
    private String explanation;
    /**
     * Boxed, so it may be null when the builder never sets it.
     */
    private Boolean needRestart;
}
