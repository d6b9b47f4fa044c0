/*
 * Defines the SOP type for arbitration on a faulty replica: its hint and constraint message keys,
 * a six-step default plan, a target summary layout and validation. validate checks the target
 * parameters, then resolves the arbitration target through ArbitrationSopConstraints and writes
 * the resolved cluster, tenant, observer and arbitration service values back into the target
 * parameter map. buildOperationObjects later reads those same keys, from the target parameters or
 * the execution context, to form the operation objects. Per-step operation object checks go to the
 * constraints bean when one is set.
 */
package com.veldevel.ocp.service.sop.template;

import com.veldevel.ocp.service.precheck.framework.common.CheckExecutor;
import com.veldevel.ocp.service.precheck.framework.common.RuleResult;
import com.veldevel.ocp.service.sop.ArbitrationSopConstraints;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArbitrationForFaultyReplicaTemplateProvider implements SopTypeDefinition {

    /**
     * Null when built through the no-argument constructor; validateStepOperationObjects then skips
     * its checks.
     */
    private final ArbitrationSopConstraints arbitrationSopConstraints;

    @Autowired
    public ArbitrationForFaultyReplicaTemplateProvider(ArbitrationSopConstraints arbitrationSopConstraints) {
        this.arbitrationSopConstraints = arbitrationSopConstraints;
    }

    /**
     * Builds the provider without a constraints bean, leaving the field null.
     */
    public ArbitrationForFaultyReplicaTemplateProvider() {
        this(null);
    }

    @Override
    public SopType getSopType() {
        return SopType.ARBITRATION_FOR_FAULTY_REPLICA;
    }

    @Override
    public List<String> getTargetParamHintKeys() {
        return List.of(
                "sop.type.ARBITRATION_FOR_FAULTY_REPLICA.hint.1",
                "sop.type.ARBITRATION_FOR_FAULTY_REPLICA.hint.2",
                "sop.type.ARBITRATION_FOR_FAULTY_REPLICA.hint.3");
    }

    @Override
    public String getConstraintKey() {
        return "sop.type.ARBITRATION_FOR_FAULTY_REPLICA.constraint.1";
    }

    @Override
    public void validate(SopTaskValidationContext context) {
        // The first item checks the target parameter shape under the message key
        // sop.target-param.invalid; the second enriches the map and always passes.
        new CheckExecutor()
                .addItem("sop.target-param.invalid", () -> SopTaskValidationRules.arbitrationForFaultyReplicaTargetParam(
                        context.getTargetParam()))
                .addItem(() -> {
                    // Writes below go into the map returned by getTargetParam.
                    Map<String, Object> targetParam = context.getTargetParam();
                    // clusterId is read as a Number and narrowed to long; the two optional ids
                    // become null when absent, so a map holding only clusterId 7 passes 7, null,
                    // null.
                    ArbitrationSopConstraints.ArbitrationTarget target =
                            arbitrationSopConstraints.resolveArbitrationTarget(
                                    ((Number) targetParam.get("clusterId")).longValue(),
                                    targetParam.get("arbitrationServiceId") == null
                                            ? null : ((Number) targetParam.get("arbitrationServiceId")).longValue(),
                                    targetParam.get("arbitrationGroupId") == null
                                            ? null : ((Number) targetParam.get("arbitrationGroupId")).longValue());
                    // A null target leaves the map untouched and the item still passes.
                    if (target != null) {
                        // Only clusterName keeps an already supplied value when the resolver has
                        // none; the other fields are written even when null.
                        if (target.getClusterName() != null) {
                            targetParam.put("clusterName", target.getClusterName());
                        }
                        targetParam.put("tenantNames", target.getAffectedTenantNames());
                        targetParam.put("faultyObserverIp", target.getFaultyObserverIp());
                        targetParam.put("arbitrationServiceIp", target.getArbitrationServiceIp());
                        targetParam.put("arbitrationServicePort", target.getArbitrationServicePort());
                        targetParam.put("arbitrationServiceGroupName", target.getArbitrationServiceGroupName());
                        targetParam.put("resolvedArbitrationServiceId", target.getResolvedArbitrationServiceId());
                    }
                    return RuleResult.passed();
                })
                .runOrThrow();
    }

    /**
     * Builds an insertion-ordered map of up to nine keys, each taken from targetParam when present
     * and non-null, otherwise from context, and left out when neither holds a value; e.g.
     * targetParam clusterName null with context clusterName "c1" gives clusterName "c1".
     */
    @Override
    public Map<String, Object> buildOperationObjects(Map<String, Object> targetParam,
            Map<String, Map<String, Object>> stepParamsByKey,
            Map<String, Object> context) {
        Map<String, Object> result = new LinkedHashMap<>();
        copyFirstPresent(result, "clusterName", targetParam, context);
        copyFirstPresent(result, "tenantNames", targetParam, context);
        copyFirstPresent(result, "faultyObserverIp", targetParam, context);
        copyFirstPresent(result, "arbitrationServiceId", targetParam, context);
        copyFirstPresent(result, "arbitrationGroupId", targetParam, context);
        copyFirstPresent(result, "resolvedArbitrationServiceId", targetParam, context);
        copyFirstPresent(result, "arbitrationServiceIp", targetParam, context);
        copyFirstPresent(result, "arbitrationServicePort", targetParam, context);
        copyFirstPresent(result, "arbitrationServiceGroupName", targetParam, context);
        return result;
    }

    /**
     * Without a constraints bean it returns without checking anything.
     */
    @Override
    public void validateStepOperationObjects(String stepKey, SopExecutionContext context) {
        if (arbitrationSopConstraints != null) {
            arbitrationSopConstraints.validateStepOperationObjects(stepKey, context);
        }
    }

    /**
     * A key mapped to null counts as absent, so a null in primary falls through to fallback
     * instead of hiding it; target is left unchanged when both lack a value.
     */
    private void copyFirstPresent(Map<String, Object> target, String key,
            Map<String, Object> primary, Map<String, Object> fallback) {
        if (primary.containsKey(key) && primary.get(key) != null) {
            target.put(key, primary.get(key));
        } else if (fallback.containsKey(key) && fallback.get(key) != null) {
            target.put(key, fallback.get(key));
        }
    }

    /**
     * Shows the target as a cluster; display text is filled from clusterName and faultyObserverIp,
     * both of which validate can write into the target parameters.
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
     * Six steps in index order: a confirmation of the target, four executable changes, then a
     * final confirmation. All auto-run, cannot be moved by the user and block the next step; only
     * the last verification step is not editable.
     */
    @Override
    public List<SopStepConfig> getDefaultSteps() {
        return List.of(
                SopStepConfig.builder()
                        .stepIndex(1)
                        .stepKey("CONFIRM_ARBITRATION_TARGET")
                        .stepKind(SopStepKind.CONFIRMATION)
                        .autoRun(true)
                        .editable(true)
                        .userMovable(false)
                        .blockNext(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(2)
                        .stepKey("ADD_ARBITRATION_SERVICE")
                        .stepKind(SopStepKind.EXECUTABLE)
                        .autoRun(true)
                        .editable(true)
                        .userMovable(false)
                        .blockNext(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(3)
                        .stepKey("DELETE_TENANT_REPLICA")
                        .stepKind(SopStepKind.EXECUTABLE)
                        .autoRun(true)
                        .editable(true)
                        .userMovable(false)
                        .blockNext(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(4)
                        .stepKey("DELETE_OBSERVER")
                        .stepKind(SopStepKind.EXECUTABLE)
                        .autoRun(true)
                        .editable(true)
                        .userMovable(false)
                        .blockNext(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(5)
                        .stepKey("ENABLE_TENANT_ARBITRATION")
                        .stepKind(SopStepKind.EXECUTABLE)
                        .autoRun(true)
                        .editable(true)
                        .userMovable(false)
                        .blockNext(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(6)
                        .stepKey("VERIFY_TENANT_ARBITRATION")
                        .stepKind(SopStepKind.CONFIRMATION)
                        .autoRun(true)
                        .editable(false)
                        .userMovable(false)
                        .blockNext(true)
                        .build());
    }
}
