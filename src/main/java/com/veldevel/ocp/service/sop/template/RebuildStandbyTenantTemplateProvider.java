/*
 * Defines the rebuild-standby-tenant SOP: its type, hint and constraint keys, target summary
 * layout and seven default steps. validate checks the target parameters and runs the service
 * precondition checks. It then writes the resolved primary and old standby objects back into the
 * same target parameter map. buildOperationObjects reads those same keys, plus storage info and
 * new standby ids from the run context, into an ordered map. Where an explicit name is missing, it
 * recovers the name from a "name:id" string.
 */
package com.veldevel.ocp.service.sop.template;

import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.service.precheck.framework.common.CheckExecutor;
import com.veldevel.ocp.service.precheck.framework.common.RuleResult;
import com.veldevel.ocp.service.sop.definition.SopTargetSummarySpec;
import com.veldevel.ocp.service.sop.definition.SopTypeDefinition;
import com.veldevel.ocp.service.sop.enums.SopStepKind;
import com.veldevel.ocp.service.sop.enums.SopType;
import com.veldevel.ocp.service.sop.operation.RebuildStandbyTenantOperationObjects;
import com.veldevel.ocp.service.sop.operation.RebuildStandbyTenantOperationService;
import com.veldevel.ocp.service.sop.validation.SopTaskValidationContext;
import com.veldevel.ocp.service.sop.validation.SopTaskValidationRules;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RebuildStandbyTenantTemplateProvider implements SopTypeDefinition {

    /**
     * Used only by the third validation item; no other method here touches it.
     */
    private final RebuildStandbyTenantOperationService rebuildStandbyTenantOperationService;

    @Autowired
    public RebuildStandbyTenantTemplateProvider(
            RebuildStandbyTenantOperationService rebuildStandbyTenantOperationService) {
        this.rebuildStandbyTenantOperationService = rebuildStandbyTenantOperationService;
    }

    /**
     * Builds the provider with no operation service; getSopType, the hint, constraint, summary and
     * step methods and buildOperationObjects still work without it.
     */
    public RebuildStandbyTenantTemplateProvider() {
        this(null);
    }

    @Override
    public SopType getSopType() {
        return SopType.REBUILD_STANDBY_TENANT;
    }

    @Override
    public List<String> getTargetParamHintKeys() {
        return List.of(
                "sop.type.REBUILD_STANDBY_TENANT.hint"
        );
    }

    @Override
    public String getConstraintKey() {
        return "sop.type.REBUILD_STANDBY_TENANT.constraint.1";
    }

    /**
     * Three items are added to one CheckExecutor and runOrThrow turns a failed result into an
     * exception; the third item also enriches the caller's target parameter map as a side effect.
     */
    @Override
    public void validate(SopTaskValidationContext context) {
        new CheckExecutor()
            .addItem(() -> {
                // All three keys must be present because the third item reads each of them without
                // a null check.
                return SopTaskValidationRules.requiredTargetParams(context.getTargetParam(), "standbyClusterId",
                    "standbyTenantId", "logTransportMode");
            })
            .addItem(() -> {
                return SopTaskValidationRules.rebuildStandbyTenantTargetParamTypes(context.getTargetParam());
            })
            .addItem(() -> {
                // This is the context's own map, not a copy, so the puts below stay visible to
                // whoever later reads the target parameters, such as buildOperationObjects and the
                // summary spec keys.
                Map<String, Object> targetParam = context.getTargetParam();

                // valueOf throws IllegalArgumentException for an unknown name, and a missing value
                // becomes the string "null", which also throws.
                LogTransportMode logTransportMode =
                    LogTransportMode.valueOf(String.valueOf(targetParam.get("logTransportMode")));
                McTenantKey primaryTenantKey =
                    rebuildStandbyTenantOperationService.checkRebuildStandbyTenantCreationPreconditions(
                        ((Number) targetParam.get("standbyClusterId")).longValue(),
                        ((Number) targetParam.get("standbyTenantId")).longValue());
                // The log backup check runs only when both conditions hold, for example LOG_BACKUP
                // with the backup step enabled; any other mode skips it even if the step is on.
                if (LogTransportMode.LOG_BACKUP.equals(logTransportMode)
                    && isBackupPrimaryTenantStepEnabled(context)) {
                    rebuildStandbyTenantOperationService.checkLogBackupPreconditions(primaryTenantKey);
                }

                // Resolution repeats the lookup with the same two ids; its result feeds the
                // enrichment below rather than the precondition checks.
                RebuildStandbyTenantOperationObjects operationObjects =
                    rebuildStandbyTenantOperationService.resolveRebuildStandbyTenantOperationObjects(
                        ((Number) targetParam.get("standbyClusterId")).longValue(),
                        ((Number) targetParam.get("standbyTenantId")).longValue());
                // When nothing is resolved the map is left unchanged and the item still passes.
                if (operationObjects != null) {
                    targetParam.put("oldStandbyTenant", operationObjects.getOldStandbyTenant());
                    targetParam.put("oldStandbyCluster", operationObjects.getOldStandbyCluster());

                    targetParam.put("primaryTenant", operationObjects.getPrimaryTenant());
                    targetParam.put("primaryTenantName", operationObjects.getPrimaryTenantName());
                    targetParam.put("primaryTenantId", operationObjects.getPrimaryTenantId());
                    targetParam.put("primaryCluster", operationObjects.getPrimaryCluster());
                    targetParam.put("primaryClusterName", operationObjects.getPrimaryClusterName());
                    targetParam.put("primaryClusterId", operationObjects.getPrimaryClusterId());
                    targetParam.put("primaryOcpClusterId", operationObjects.getPrimaryOcpClusterId());
                    // Writes back the enum name, so a value accepted by valueOf is stored in
                    // canonical form.
                    targetParam.put("logTransportMode", logTransportMode.name());
                    // An existing standbyTenantName from the caller is kept when the resolved name
                    // is null.
                    if (operationObjects.getOldStandbyTenantName() != null) {
                        targetParam.put("standbyTenantName", operationObjects.getOldStandbyTenantName());
                    }
                    if (operationObjects.getOldStandbyClusterName() != null) {
                        targetParam.put("standbyClusterName", operationObjects.getOldStandbyClusterName());
                    }
                }

                // This item never returns a failed result; it can fail only through an exception
                // from the service calls or the casts above.
                return RuleResult.passed();
            })
            .runOrThrow();
    }

    /**
     * A null step list counts as enabled. A list without BACKUP_PRIMARY_TENANT counts as disabled.
     * A present step is disabled only when enabled is exactly Boolean.FALSE, so null counts as
     * enabled.
     */
    private boolean isBackupPrimaryTenantStepEnabled(SopTaskValidationContext context) {
        if (context.getSteps() == null) {
            return true;
        }
        return context.getSteps().stream()
            .filter(step -> "BACKUP_PRIMARY_TENANT".equals(step.getStepKey()))
            .findFirst()
            .map(step -> !Boolean.FALSE.equals(step.getEnabled()))
            .orElse(false);
    }

    /**
     * LinkedHashMap keeps keys in the order written here. Entries from targetParam come first,
     * then storage and new standby entries from context. targetParam and context must be non-null,
     * since both are read without checks; stepParamsByKey is not used.
     */
    @Override
    public Map<String, Object> buildOperationObjects(Map<String, Object> targetParam,
        Map<String, Map<String, Object>> stepParamsByKey, Map<String, Object> context) {
        Map<String, Object> result = new LinkedHashMap<>();
        // containsKey means a key present with a null value is copied as null, unlike
        // putFirstPresent, which skips nulls.
        putIfPresent(result, "oldStandbyTenant", targetParam);
        // The explicit name wins, then standbyTenantName, then the part of oldStandbyTenant before
        // its last colon; if all are null the key is left out.
        putFirstPresent(result, "oldStandbyTenantName",
            targetParam.get("oldStandbyTenantName"),
            targetParam.get("standbyTenantName"),
            nameFromNameAndId(targetParam.get("oldStandbyTenant")));
        putIfPresent(result, "oldStandbyCluster", targetParam);
        putFirstPresent(result, "oldStandbyClusterName",
            targetParam.get("oldStandbyClusterName"),
            targetParam.get("standbyClusterName"),
            nameFromNameAndId(targetParam.get("oldStandbyCluster")));
        putIfPresent(result, "primaryTenant", targetParam);
        putFirstPresent(result, "primaryTenantName",
            targetParam.get("primaryTenantName"),
            nameFromNameAndId(targetParam.get("primaryTenant")));
        putIfPresent(result, "primaryTenantId", targetParam);
        putIfPresent(result, "primaryCluster", targetParam);
        putFirstPresent(result, "primaryClusterName",
            targetParam.get("primaryClusterName"),
            nameFromNameAndId(targetParam.get("primaryCluster")));
        putIfPresent(result, "primaryClusterId", targetParam);
        putIfPresent(result, "primaryOcpClusterId", targetParam);
        putIfPresent(result, "logTransportMode", targetParam);

        // These keys come from the run context, not the target parameters, and are copied only
        // when the context already holds them.
        putIfPresent(result, "logStorageMode", context);
        putIfPresent(result, "backupStorageBaseInfo", context);
        putIfPresent(result, "logBackupStorageBaseInfo", context);

        putIfPresent(result, "newStandbyTenantId", context);

        // The context's standbyClusterId is reported as the new standby cluster id, and is reused
        // below to build newStandbyCluster.
        Object newStandbyClusterId = context.get("standbyClusterId");
        if (newStandbyClusterId != null) {
            result.put("newStandbyClusterId", newStandbyClusterId);
        }

        // The display form needs both parts; with a name of tenantB and an id of 1002,
        // newStandbyTenant becomes "tenantB:1002".
        Object standbyTenantName = context.get("standbyTenantName");
        Object newStandbyTenantId = context.get("newStandbyTenantId");
        if (standbyTenantName != null && newStandbyTenantId != null) {
            result.put("newStandbyTenant", formatNameAndId(standbyTenantName, newStandbyTenantId));
            result.put("newStandbyTenantName", standbyTenantName);
        }

        Object standbyClusterName = context.get("standbyClusterName");
        if (standbyClusterName != null && newStandbyClusterId != null) {
            result.put("newStandbyCluster", formatNameAndId(standbyClusterName, newStandbyClusterId));
            result.put("newStandbyClusterName", standbyClusterName);
        }
        return result;
    }

    /**
     * Copies the entry even when its value is null, as long as the key exists in source.
     */
    private void putIfPresent(Map<String, Object> target, String key, Map<String, Object> source) {
        if (source.containsKey(key)) {
            target.put(key, source.get(key));
        }
    }

    /**
     * Stops at the first non-null value; e.g. (null, "b", "c") stores "b", and all nulls store
     * nothing.
     */
    private void putFirstPresent(Map<String, Object> target, String key, Object... values) {
        for (Object value : values) {
            if (value != null) {
                target.put(key, value);
                return;
            }
        }
    }

    /**
     * Splits at the last colon so names containing colons survive: "a:b:7" gives "a:b",
     * "tenantA:1001" gives "tenantA". No colon, a leading colon or a non-String gives null.
     */
    private String nameFromNameAndId(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String nameAndId = (String) value;
        int separatorIndex = nameAndId.lastIndexOf(':');
        return separatorIndex > 0 ? nameAndId.substring(0, separatorIndex) : null;
    }

    /**
     * Produces the "name:id" form that nameFromNameAndId takes apart; String.format renders null
     * parts as "null".
     */
    private String formatNameAndId(Object name, Object id) {
        return String.format("%s:%s", name, id);
    }

    /**
     * The summary reads standbyTenantName, standbyClusterName and standbyClusterId from the target
     * parameters, so it shows the names that validate copies in from the resolved old standby
     * objects.
     */
    @Override
    public SopTargetSummarySpec getTargetSummarySpec() {
        return SopTargetSummarySpec.builder()
            .kind("TENANT")
            .displayTextKey("sop.target.tenantDisplayText")
            .displayTextParamKeys(List.of("standbyTenantName", "standbyClusterName"))
            .clusterIdKey("standbyClusterId")
            .clusterNameKey("standbyClusterName")
            .detailFields(List.of(
                SopTargetSummarySpec.DetailField.builder()
                    .labelKey("sop.target.tenantName")
                    .paramKey("standbyTenantName")
                    .build(),
                SopTargetSummarySpec.DetailField.builder()
                    .labelKey("sop.target.clusterName")
                    .paramKey("standbyClusterName")
                    .build()))
            .build();
    }

    @Override
    public List<SopStepConfig> getDefaultSteps() {
        // BACKUP_PRIMARY_TENANT is the only movable step, limited to indexes 2 through 5, the only
        // one that doesn't block the next step, and the only one with enabled set.
        // CREATE_STANDBY_TENANT alone is not auto-run and lists createStandbyTenantParamJson as a
        // required parameter.
        return List.of(
                SopStepConfig.builder()
                        .stepIndex(1)
                        .stepKey("CONFIRM_STANDBY_TENANT_INFO")
                        .stepKind(SopStepKind.CONFIRMATION)
                        .autoRun(true)
                        .editable(true)
                        .userMovable(false)
                        .blockNext(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(2)
                        .stepKey("BACKUP_PRIMARY_TENANT")
                        .stepKind(SopStepKind.EXECUTABLE)
                        .autoRun(true)
                        .editable(true)
                        .userMovable(true)
                        .minStepIndex(2)
                        .maxStepIndex(5)
                        .blockNext(false)
                        .enabled(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(3)
                        .stepKey("DISCONNECT_STANDBY_TENANT")
                        .stepKind(SopStepKind.EXECUTABLE)
                        .autoRun(true)
                        .editable(true)
                        .userMovable(false)
                        .blockNext(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(4)
                        .stepKey("LOCK_STANDBY_TENANT")
                        .stepKind(SopStepKind.EXECUTABLE)
                        .autoRun(true)
                        .editable(true)
                        .userMovable(false)
                        .blockNext(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(5)
                        .stepKey("DELETE_STANDBY_TENANT")
                        .stepKind(SopStepKind.EXECUTABLE)
                        .autoRun(true)
                        .editable(true)
                        .userMovable(false)
                        .blockNext(true)
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(6)
                        .stepKey("CREATE_STANDBY_TENANT")
                        .stepKind(SopStepKind.EXECUTABLE)
                        .autoRun(false)
                        .editable(false)
                        .userMovable(false)
                        .blockNext(true)
                        .requiredParamKeys(List.of("createStandbyTenantParamJson"))
                        .build(),
                SopStepConfig.builder()
                        .stepIndex(7)
                        .stepKey("VERIFY_PRIMARY_STANDBY_SYNC")
                        .stepKind(SopStepKind.CONFIRMATION)
                        .autoRun(true)
                        .editable(false)
                        .userMovable(false)
                        .blockNext(true)
                        .build()
        );
    }
}
