/*
 * Static checks that inspect the loosely typed target and step parameter maps of SOP tasks and
 * answer with a RuleResult. The class has no fields and a private constructor, so it holds no
 * state. Every failure carries SOP_TARGET_PARAM_INVALID without a suggestion, so a caller learns
 * that a map is invalid but not which key broke it. Each check tests a value's runtime type with
 * instanceof before casting it, so a malformed map fails the rule instead of throwing
 * ClassCastException. Numeric ids are accepted as any Number and compared through longValue.
 */
package com.veldevel.ocp.service.sop.validation;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.service.precheck.framework.common.FailedCause;
import com.veldevel.ocp.service.precheck.framework.common.RuleResult;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public final class SopTaskValidationRules {

    private SopTaskValidationRules() {}

    /**
     * Passes only when the map is non-null and holds every named key. A key mapped to null still
     * counts as present. With no fields given, any non-null map passes, because allMatch on an
     * empty stream is true.
     */
    public static RuleResult requiredTargetParams(Map<String, Object> targetParam, String... fields) {
        boolean passed = targetParam != null && Arrays.stream(fields)
                .allMatch(targetParam::containsKey);
        return passed ? RuleResult.passed()
                : RuleResult.failed(FailedCause.withoutSuggestion(ErrorCodes.SOP_TARGET_PARAM_INVALID));
    }

    public static RuleResult rebuildStandbyTenantTargetParamTypes(Map<String, Object> targetParam) {
        if (targetParam == null) {
            return RuleResult.failed(FailedCause.withoutSuggestion(ErrorCodes.SOP_TARGET_PARAM_INVALID));
        }
        Object clusterId = targetParam.get("standbyClusterId");
        Object tenantId = targetParam.get("standbyTenantId");
        Object logTransportMode = targetParam.get("logTransportMode");
        // The ids must be positive after longValue truncation, so a Double 0.9 becomes 0 and
        // fails. The instanceof tests come first, so the casts after them never throw and no null
        // reaches isSupportedLogTransportMode.
        boolean passed = clusterId instanceof Number
                && tenantId instanceof Number
                && logTransportMode instanceof String
                && ((Number) clusterId).longValue() > 0
                && ((Number) tenantId).longValue() > 0
                && isSupportedLogTransportMode((String) logTransportMode);
        return passed ? RuleResult.passed() : RuleResult.failed(FailedCause.withoutSuggestion(ErrorCodes.SOP_TARGET_PARAM_INVALID));
    }

    /**
     * Accepts only the exact, case-sensitive names NETWORK and LOG_BACKUP. valueOf throws
     * IllegalArgumentException for any other string, so "network" returns false. Any other
     * LogTransportMode constant is rejected as well.
     */
    private static boolean isSupportedLogTransportMode(String value) {
        try {
            LogTransportMode logTransportMode = LogTransportMode.valueOf(value);
            return LogTransportMode.NETWORK.equals(logTransportMode)
                    || LogTransportMode.LOG_BACKUP.equals(logTransportMode);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static RuleResult arbitrationForFaultyReplicaTargetParam(Map<String, Object> targetParam) {
        if (targetParam == null || !(targetParam.get("clusterId") instanceof Number)) {
            return RuleResult.failed(FailedCause.withoutSuggestion(ErrorCodes.SOP_TARGET_PARAM_INVALID));
        }
        boolean hasArbitrationService = targetParam.get("arbitrationServiceId") instanceof Number;
        boolean hasArbitrationGroup = targetParam.get("arbitrationGroupId") instanceof Number;
        // Exactly one of the two arbitration ids must be a Number. Both present or both absent
        // make the flags equal and fail, and a value of another type counts as absent.
        if (hasArbitrationService == hasArbitrationGroup) {
            return RuleResult.failed(FailedCause.withoutSuggestion(ErrorCodes.SOP_TARGET_PARAM_INVALID));
        }
        return RuleResult.passed();
    }

    public static RuleResult observerDataRebuildTargetParam(Map<String, Object> targetParam) {
        // clusterId must be a Number. replacementHostId is optional, but once the key exists, even
        // mapped to null, its value must be a positive Number, because && binds tighter than || in
        // this condition.
        return targetParam != null
                && targetParam.get("clusterId") instanceof Number
                && (!targetParam.containsKey("replacementHostId")
                        || targetParam.get("replacementHostId") instanceof Number
                                && ((Number) targetParam.get("replacementHostId")).longValue() > 0)
                        ? RuleResult.passed()
                        : RuleResult.failed(FailedCause.withoutSuggestion(ErrorCodes.SOP_TARGET_PARAM_INVALID));
    }

    public static RuleResult observerDataRebuildStepParam(String stepKey, Map<String, Object> stepParam) {
        // An absent or empty step map passes for any step key, so only steps that actually carry
        // parameters are constrained.
        if (stepParam == null || stepParam.isEmpty()) {
            return RuleResult.passed();
        }
        // Only the ADD_OBSERVER step may take parameters; a non-empty map on any other step fails.
        if (!"ADD_OBSERVER".equals(stepKey)) {
            return RuleResult.failed(FailedCause.withoutSuggestion(ErrorCodes.SOP_TARGET_PARAM_INVALID));
        }
        Object replacementHostId = stepParam.get("replacementHostId");
        Object replacementHostIp = stepParam.get("replacementHostIp");
        // The key set must equal one of the two allowed sets exactly, so {replacementHostId=5,
        // note=x} fails. Set.equals compares contents, so the map's own key-set type does not
        // matter.
        boolean validKeys = stepParam.keySet().equals(Set.of("replacementHostId"))
                || stepParam.keySet().equals(Set.of("replacementHostId", "replacementHostIp"));
        // replacementHostIp is optional, but if present it must be a String holding at least one
        // non-whitespace character.
        boolean validIp = !stepParam.containsKey("replacementHostIp")
                || replacementHostIp instanceof String && !((String) replacementHostIp).isBlank();
        return validKeys && replacementHostId instanceof Number && ((Number) replacementHostId).longValue() > 0
                && validIp ? RuleResult.passed()
                        : RuleResult.failed(FailedCause.withoutSuggestion(ErrorCodes.SOP_TARGET_PARAM_INVALID));
    }

}
