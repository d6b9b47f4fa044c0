/*
 * Defines the SOP type that rebuilds data for a faulty OBSERVER: hint and constraint keys, a
 * seven-step default plan, a summary layout and validation. validate checks the target parameters,
 * then resolves the cluster's faulty observer through ObserverDataRebuildConstraints and writes
 * cluster, tenant, observer and zone values, plus a replacement host IP, back into the target
 * parameters. The ADD_OBSERVER step carries the replacement host: enrichStepParam fills its IP,
 * and buildOperationObjects merges target parameters, that step's parameters and the execution
 * context into the operation objects. Per-step parameter checks go to SopTaskValidationRules,
 * per-step operation object checks to the constraints bean when set.
 */
package com.veldevel.ocp.service.sop.template;

import com.veldevel.ocp.service.precheck.framework.common.CheckExecutor;
import com.veldevel.ocp.service.precheck.framework.common.RuleResult;
import com.veldevel.ocp.service.sop.ObserverDataRebuildConstraints;
import com.veldevel.ocp.service.sop.definition.SopTargetSummarySpec;
import com.veldevel.ocp.service.sop.definition.SopTypeDefinition;
import com.veldevel.ocp.service.sop.enums.SopStepKind;
import com.veldevel.ocp.service.sop.enums.SopType;
import com.veldevel.ocp.service.sop.handler.SopExecutionContext;
import com.veldevel.ocp.service.sop.validation.SopTaskValidationContext;
import com.veldevel.ocp.service.sop.validation.SopTaskValidationRules;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * SOP 类型"OBSERVER 数据重建"的出厂定义。
 */
@Component
public class ObserverDataRebuildTemplateProvider implements SopTypeDefinition {

    /**
     * Null when built through the no-argument constructor; the replacement host lookups and
     * operation object checks are then skipped.
     */
    private final ObserverDataRebuildConstraints observerDataRebuildConstraints;

    @Autowired
    public ObserverDataRebuildTemplateProvider(ObserverDataRebuildConstraints observerDataRebuildConstraints) {
        this.observerDataRebuildConstraints = observerDataRebuildConstraints;
    }

    public ObserverDataRebuildTemplateProvider() {
        this(null);
    }

    @Override
    public SopType getSopType() {
        return SopType.OBSERVER_DATA_REBUILD;
    }

    @Override
    public List<String> getTargetParamHintKeys() {
        return List.of(
                "sop.type.OBSERVER_DATA_REBUILD.hint.1",
                "sop.type.OBSERVER_DATA_REBUILD.hint.2");
    }

    @Override
    public String getConstraintKey() {
        return "sop.type.OBSERVER_DATA_REBUILD.constraint.1";
    }

    @Override
    public void validate(SopTaskValidationContext context) {
        // Two check items: the target parameter shape check, then an enrichment item that always
        // passes.
        new CheckExecutor()
                .addItem(() -> SopTaskValidationRules.observerDataRebuildTargetParam(context.getTargetParam()))
                .addItem(() -> {
                    Map<String, Object> targetParam = context.getTargetParam();
                    // clusterId is read as a Number and narrowed to long before the cluster's
                    // target is resolved.
                    ObserverDataRebuildConstraints.ObserverDataRebuildTarget target =
                            observerDataRebuildConstraints.resolveTarget(((Number) targetParam.get("clusterId")).longValue());
                    // A null target leaves the resolved fields unset; clusterName alone keeps its
                    // supplied value when the resolver has no name, the other three are written
                    // even when null.
                    if (target != null) {
                        if (target.getClusterName() != null) {
                            targetParam.put("clusterName", target.getClusterName());
                        }
                        targetParam.put("tenantNames", target.getTenantNames());
                        targetParam.put("faultyObserverIp", target.getFaultyObserverIp());
                        targetParam.put("zoneName", target.getZoneName());
                    }
                    // Only a numeric replacementHostId is resolved, e.g. 42 or 42L; a string id or
                    // a missing one leaves replacementHostIp untouched.
                    Object replacementHostId = targetParam.get("replacementHostId");
                    if (observerDataRebuildConstraints != null && replacementHostId instanceof Number) {
                        targetParam.put("replacementHostIp",
                                observerDataRebuildConstraints.resolveReplacementHostIp(((Number) replacementHostId).longValue()));
                    }
                    return com.veldevel.ocp.service.precheck.framework.common.RuleResult.passed();
                })
                .runOrThrow();
    }

    /**
     * Per-step parameter rules for this SOP type come from SopTaskValidationRules, keyed by step
     * key.
     */
    @Override
    public RuleResult validateStepParam(String stepKey, Map<String, Object> stepParam) {
        return SopTaskValidationRules.observerDataRebuildStepParam(stepKey, stepParam);
    }

    @Override
    public void validateStepOperationObjects(String stepKey, SopExecutionContext context) {
        if (observerDataRebuildConstraints != null) {
            observerDataRebuildConstraints.validateStepOperationObjects(stepKey, context);
        }
    }

    /**
     * Fills replacementHostIp into the ADD_OBSERVER step parameters from a numeric
     * replacementHostId; other steps, a missing constraints bean or a non-numeric id leave the map
     * unchanged.
     */
    @Override
    public void enrichStepParam(String stepKey, Map<String, Object> stepParam) {
        if (!"ADD_OBSERVER".equals(stepKey) || observerDataRebuildConstraints == null) {
            return;
        }
        Object replacementHostId = stepParam.get("replacementHostId");
        if (replacementHostId instanceof Number) {
            stepParam.put("replacementHostIp",
                    observerDataRebuildConstraints.resolveReplacementHostIp(((Number) replacementHostId).longValue()));
        }
    }

    /**
     * Names ADD_OBSERVER as the only operation object step key; buildOperationObjects reads that
     * step's parameters.
     */
    @Override
    public Set<String> getOperationObjectStepKeys() {
        return Set.of("ADD_OBSERVER");
    }

    /**
     * Target fields prefer targetParam over context, but the replacement host prefers context,
     * then the ADD_OBSERVER step parameters, then targetParam; e.g. context replacementHostId
     * null, step value 9 and target value 5 give 9. Keys with no non-null source are left out.
     */
    @Override
    public Map<String, Object> buildOperationObjects(Map<String, Object> targetParam,
            Map<String, Map<String, Object>> stepParamsByKey,
            Map<String, Object> context) {
        Map<String, Object> result = new LinkedHashMap<>();
        putIfPresent(result, "clusterName", firstNonNull(targetParam.get("clusterName"), context.get("clusterName")));
        putIfPresent(result, "tenantNames", firstNonNull(targetParam.get("tenantNames"), context.get("tenantNames")));
        putIfPresent(result, "faultyObserverIp",
                firstNonNull(targetParam.get("faultyObserverIp"), context.get("faultyObserverIp")));
        putIfPresent(result, "zoneName", firstNonNull(targetParam.get("zoneName"), context.get("zoneName")));

        // A missing ADD_OBSERVER entry becomes an empty map, so its lookups return null and the
        // next source is used.
        Map<String, Object> addObserverStepParam = stepParamsByKey.getOrDefault("ADD_OBSERVER", Map.of());
        Object replacementHostId = firstNonNull(
                context.get("replacementHostId"),
                addObserverStepParam.get("replacementHostId"),
                targetParam.get("replacementHostId"));
        Object replacementHostIp = firstNonNull(
                context.get("replacementHostIp"),
                addObserverStepParam.get("replacementHostIp"),
                targetParam.get("replacementHostIp"));
        putIfPresent(result, "replacementHostId", replacementHostId);
        putIfPresent(result, "replacementHostIp", replacementHostIp);
        return result;
    }

    /**
     * Skips null values, so absent keys stay absent in the result instead of mapping to null.
     */
    private void putIfPresent(Map<String, Object> target, String key, Object value) {
        if (value != null) {
            target.put(key, value);
        }
    }

    /**
     * Returns the first non-null argument in order, or null when all are null or none are given.
     */
    private Object firstNonNull(Object... values) {
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Same cluster layout as the arbitration SOP type: display text from clusterName and
     * faultyObserverIp, which validate writes into the target parameters.
     */
    @Override
    public SopTargetSummarySpec getTargetSummarySpec() {
        return SopTargetSummarySpec.builder()
                .kind("CLUSTER")
                .displayTextKey("sop.target.clusterDisplayText")
                .displayTextParamKeys(List.of("clusterName", "faultyObserverIp"))
                .clusterIdKey("clusterId")
                .clusterNameKey("clusterName")
                .detailFields(List.of(
                        SopTargetSummarySpec.DetailField.builder()
                                .labelKey("sop.target.clusterName")
                                .paramKey("clusterName")
                                .build(),
                        SopTargetSummarySpec.DetailField.builder()
                                .labelKey("sop.target.faultyObserverIp")
                                .paramKey("faultyObserverIp")
                                .build()))
                .build();
    }

    /**
     * Seven steps in index order. ADD_OBSERVER is the only step that does not auto-run, and it
     * lists replacementHostId as a required parameter; FORCE_DELETE_HOST is a confirmation step
     * explicitly enabled, and the final verification is not editable.
     */
    @Override
    public List<SopStepConfig> getDefaultSteps() {
        return List.of(
                SopStepConfig.builder()
                        .stepIndex(1).stepKey("CONFIRM_OBSERVER_TARGET")
                        .stepKind(SopStepKind.CONFIRMATION)
                        .autoRun(true).editable(true).userMovable(false).blockNext(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(2).stepKey("DELETE_TENANT_REPLICA")
                        .stepKind(SopStepKind.EXECUTABLE)
                        .autoRun(true).editable(true).userMovable(false).blockNext(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(3).stepKey("DELETE_OBSERVER")
                        .stepKind(SopStepKind.EXECUTABLE)
                        .autoRun(true).editable(true).userMovable(false).blockNext(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(4).stepKey("FORCE_DELETE_HOST")
                        .stepKind(SopStepKind.CONFIRMATION)
                        .autoRun(true).editable(true).userMovable(false).blockNext(true)
                        .enabled(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(5).stepKey("ADD_OBSERVER")
                        .stepKind(SopStepKind.EXECUTABLE)
                        .autoRun(false).editable(true).userMovable(false).blockNext(true)
                        .requiredParamKeys(List.of("replacementHostId"))
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(6).stepKey("ADD_TENANT_REPLICA")
                        .stepKind(SopStepKind.EXECUTABLE)
                        .autoRun(true).editable(true).userMovable(false).blockNext(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(7).stepKey("VERIFY_REPLICA_REBUILD")
                        .stepKind(SopStepKind.CONFIRMATION)
                        .autoRun(true).editable(false).userMovable(false).blockNext(true)
                        .build());
    }
}
