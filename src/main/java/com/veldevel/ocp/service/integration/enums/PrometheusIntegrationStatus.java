package com.veldevel.ocp.service.integration.enums;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether a metrics server integration is in use; stored as its number.
 */
@Getter
@AllArgsConstructor
public enum PrometheusIntegrationStatus {
    DISABLE(0),
    ENABLED(1);

    private final int value;

    public static boolean isValid(int value) {
        return Arrays.stream(values()).anyMatch(s -> s.value == value);
    }
}
