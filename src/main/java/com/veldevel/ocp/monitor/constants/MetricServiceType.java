package com.veldevel.ocp.monitor.constants;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Where metrics are kept or collected, as the settings name it.
 */
@Getter
@AllArgsConstructor
public enum MetricServiceType {
    SLS("sls");

    private final String value;
}
