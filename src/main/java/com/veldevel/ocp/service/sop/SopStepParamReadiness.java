/*
 * Decides whether a step's required parameters have values by merging the task's target parameters
 * with the step's own, and uses that to decide whether the step is editable.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.service.sop.template.SopStepConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SopStepParamReadiness {

    private SopStepParamReadiness() {
    }

    static boolean isParamReady(List<String> requiredParamKeys, Map<String, Object> targetParam,
            Map<String, Object> stepParam) {
        if (requiredParamKeys == null || requiredParamKeys.isEmpty()) {
            return true;
        }
        // Step parameters are added after target parameters, so a step value overrides a target
        // value under the same key.
        Map<String, Object> merged = new HashMap<>();
        if (targetParam != null) {
            merged.putAll(targetParam);
        }
        if (stepParam != null) {
            merged.putAll(stepParam);
        }
        for (String key : requiredParamKeys) {
            if (!hasValue(merged.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without required keys, the template's editable flag decides. With required keys, the step is
     * editable only once all of them have values.
     */
    static boolean resolveEditable(SopStepConfig template, Map<String, Object> targetParam,
            Map<String, Object> stepParam) {
        if (template == null) {
            return false;
        }
        if (template.getRequiredParamKeys() == null || template.getRequiredParamKeys().isEmpty()) {
            return template.isEditable();
        }
        return isParamReady(template.getRequiredParamKeys(), targetParam, stepParam);
    }

    /**
     * Numbers must be positive after truncation to long, so 0, -3 and 0.5 all count as missing.
     * Blank strings and empty maps or collections are missing too, while any other type, including
     * Boolean false, counts as present.
     */
    private static boolean hasValue(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof String) {
            return !((String) value).isBlank();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() > 0;
        }
        if (value instanceof Map) {
            return !((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        return true;
    }
}
