package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.common.util.MapUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters kept in a task context: a JSON object of names to values.
 */
public final class TenantParameterUtils {

    private TenantParameterUtils() {
    }

    public static Map<String, String> contextStringToParams(String contextString) {
        return new LinkedHashMap<>(MapUtils.toMap(contextString, String.class, String.class));
    }
}
