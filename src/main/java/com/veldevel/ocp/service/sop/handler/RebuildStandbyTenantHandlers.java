/*
 * Registers the step handlers of a standby-tenant rebuild procedure as Spring beans, each keyed by
 * a step string. The confirm handler looks up the current primary of the existing standby tenant
 * and writes its tenant id and cluster id into the execution context. The disconnect, backup,
 * create and verify handlers read those values back, and the disconnect and verify handlers fail
 * if the primary has changed since. The lock and delete handlers each submit a one-node manual
 * task for the standby tenant. The create handler reads its parameter from targetParam, requires
 * its log transport mode to match the procedure's, and stores the new tenant id that the verify
 * handler needs.
 */
package com.veldevel.ocp.service.sop.handler;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantStandbyService;
import com.veldevel.ocp.obops.tenant.model.BackupStorageDisplayInfo;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.service.sop.operation.RebuildStandbyTenantOperationService;
import com.veldevel.ocp.service.task.business.tenant.DeleteTenantTask;
import com.veldevel.ocp.service.task.business.tenant.LockTenantTask;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@RequiredArgsConstructor
public class RebuildStandbyTenantHandlers {

    private final TenantStandbyService tenantStandbyService;
    private final RebuildStandbyTenantOperationService rebuildStandbyTenantOperationService;
    private final TaskInstanceManager taskInstanceManager;

    @Bean
    public ConfirmStepHandler confirmStandbyTenantInfoHandler() {
        // The precondition check returns the primary's key. Both parts are saved so later steps
        // can detect a primary switch, and the cluster id is later read with
        // contextLongParamNullable, so it is not required to be set.
        return ConfirmStepHandler.of("CONFIRM_STANDBY_TENANT_INFO", ctx -> {
            Long standbyTenantId = longParam(ctx, "standbyTenantId");
            McTenantKey primaryTenant =
                    rebuildStandbyTenantOperationService.checkRebuildStandbyTenantPreconditions(standbyTenantId);
            ctx.put("primaryTenantId", primaryTenant.getTenantId());
            ctx.put("primaryOcpClusterId", primaryTenant.getOcpClusterId());
        });
    }

    @Bean
    public ExecutableStepHandler disconnectStandbyTenantHandler() {
        return ExecutableStepHandler.of("DISCONNECT_STANDBY_TENANT", ctx -> {
            Long standbyTenantId = longParam(ctx, "standbyTenantId");
            // Rebuilds the primary key saved by the confirm step and compares it with a fresh
            // lookup. If the standby now follows a different primary, disconnecting is refused
            // instead of acting on a changed topology.
            McTenantKey expectedPrimary =
                    new McTenantKey(contextLongParamNullable(ctx, "primaryOcpClusterId"),
                            contextLongParam(ctx, "primaryTenantId"));
            McTenantKey currentPrimary =
                    rebuildStandbyTenantOperationService.checkRebuildStandbyTenantPreconditions(standbyTenantId);
            if (!expectedPrimary.equals(currentPrimary)) {
                throw ExceptionUtils.newException(ErrorCodes.SOP_REBUILD_STANDBY_TENANT_PRIMARY_CHANGED);
            }
            return tenantStandbyService.disconnectStandbyTenant(standbyTenantId).getId();
        });
    }

    @Bean
    public ExecutableStepHandler backupPrimaryTenantHandler() {
        // Written as an anonymous class rather than with of(...) because this step needs its own
        // validate logic and a mode-dependent execute.
        return new ExecutableStepHandler() {
            @Override
            public String getStepKey() {
                return "BACKUP_PRIMARY_TENANT";
            }

            @Override
            public void validate(SopExecutionContext ctx) {
                // Only LOG_BACKUP mode needs the primary's log backup preconditions. NETWORK mode
                // skips the check, and a missing or unknown mode fails inside sopLogTransportMode.
                if (LogTransportMode.LOG_BACKUP.equals(sopLogTransportMode(ctx))) {
                    rebuildStandbyTenantOperationService.checkLogBackupPreconditions(primaryTenantKey(ctx));
                }
            }

            @Override
            public List<Long> execute(SopExecutionContext ctx) {
                // NETWORK mode submits nothing and returns an empty list. Every other valid mode
                // starts a full backup of the primary.
                if (LogTransportMode.NETWORK.equals(sopLogTransportMode(ctx))) {
                    return List.of();
                }

                Long taskId = rebuildStandbyTenantOperationService.startFullBackup(primaryTenantKey(ctx)).getId();
                // The task id is recorded on the context as well as returned, because this handler
                // builds its result by hand.
                ctx.recordSubmittedTaskInstance(taskId);
                return List.of(taskId);
            }
        };
    }

    @Bean
    public ExecutableStepHandler lockStandbyTenantHandler() {
        return ExecutableStepHandler.of("LOCK_STANDBY_TENANT", ctx -> {
            Long standbyTenantId = longParam(ctx, "standbyTenantId");
            // The task context carries only the standby tenant id. The template has a single
            // LockTenantTask node and is submitted as a manual task, whose id becomes the step's
            // result.
            Context taskCtx = new Context();
            taskCtx.put(ContextKey.TENANT_ID, standbyTenantId);
            Template template = new TemplateBuilder()
                    .name("Lock standby tenant")
                    .addNode(new LockTenantTask())
                    .build();
            return taskInstanceManager.submitManualTask(template, taskCtx).getId();
        });
    }

    @Bean
    public ExecutableStepHandler deleteStandbyTenantHandler() {
        return ExecutableStepHandler.of("DELETE_STANDBY_TENANT", ctx -> {
            Long standbyTenantId = longParam(ctx, "standbyTenantId");
            // Same pattern as the lock step, but the single node is DeleteTenantTask.
            Context taskCtx = new Context();
            taskCtx.put(ContextKey.TENANT_ID, standbyTenantId);
            Template template = new TemplateBuilder()
                    .name("Delete standby tenant")
                    .addNode(new DeleteTenantTask())
                    .build();
            return taskInstanceManager.submitManualTask(template, taskCtx).getId();
        });
    }

    @Bean
    public ExecutableStepHandler createStandbyTenantHandler() {
        return new ExecutableStepHandler() {
            @Override
            public String getStepKey() {
                return "CREATE_STANDBY_TENANT";
            }

            @Override
            public void validate(SopExecutionContext ctx) {
                // Checks run in order: the parameter must exist, its fields must be valid, and its
                // mode must match the procedure's mode.
                CreateStandbyTenantParam param = readCreateStandbyTenantParam(ctx);
                validateCreateStandbyTenantParam(param);
                LogTransportMode logTransportMode = validateCreateStandbyTenantLogTransportMode(ctx, param);
                // A NETWORK standby that is not restored from backup is created directly, so only
                // the primary's log completeness matters. For example, with mode NETWORK and
                // restoreTenant null, Boolean.TRUE.equals(null) is false, so this branch is taken.
                if (LogTransportMode.NETWORK.equals(logTransportMode)
                        && !Boolean.TRUE.equals(param.getRestoreTenant())) {
                    rebuildStandbyTenantOperationService.checkPrimaryTenantLogComplete(primaryTenantKey(ctx));
                    return;
                }
                // The restore path (LOG_BACKUP, or NETWORK with restoreTenant true) checks the
                // primary's log backup only when the parameter supplies no backupConfig of its
                // own.
                if (param.getBackupConfig() == null) {
                    rebuildStandbyTenantOperationService.checkLogBackupPreconditions(primaryTenantKey(ctx));
                }
            }

            @Override
            public List<Long> execute(SopExecutionContext ctx) {
                return List.of(createStandbyTenant(ctx));
            }
        };
    }

    /**
     * execute does not rerun validateCreateStandbyTenantParam, but it does recheck the mode match.
     * It then mirrors the direct-network decision from validate through the force flag.
     */
    private Long createStandbyTenant(SopExecutionContext ctx) {
        Long oldStandbyTenantId = longParam(ctx, "standbyTenantId");
        CreateStandbyTenantParam param = readCreateStandbyTenantParam(ctx);
        Long standbyClusterId = param.getStandbyClusterId();
        LogTransportMode logTransportMode = validateCreateStandbyTenantLogTransportMode(ctx, param);
        if (LogTransportMode.NETWORK.equals(logTransportMode)
                && !Boolean.TRUE.equals(param.getRestoreTenant())) {
            param.setForceDirectlyCreateNetworkStandby(true);
        }
        TaskInstance taskInstance = rebuildStandbyTenantOperationService.createStandbyTenant(standbyClusterId, param);
        // Called after the creation is submitted, so a failure to look up display info leaves a
        // creation task already running.
        recordBackupStorageDisplayInfo(ctx, param);
        ctx.put("oldStandbyTenantId", oldStandbyTenantId);
        ctx.put("standbyClusterId", standbyClusterId);
        ctx.put("standbyTenantName", param.getName());

        Object standbyClusterName = ctx.getTargetParam().get("standbyClusterName");
        if (standbyClusterName != null) {
            ctx.put("standbyClusterName", standbyClusterName);
        }
        // The new tenant id is stored only when the returned task carries one. Without it, the
        // verify step fails with SOP_STEP_CONTEXT_INVALID.
        if (taskInstance.getTenantId() != null) {
            ctx.put("newStandbyTenantId", taskInstance.getTenantId());
        }
        return taskInstance.getId();
    }

    @Bean
    public ConfirmStepHandler verifyPrimaryStandbySyncHandler() {
        return ConfirmStepHandler.of("VERIFY_PRIMARY_STANDBY_SYNC", ctx -> {
            // Depends on the create step having stored newStandbyTenantId. The value is cast
            // through Number, so an Integer or a Long both work.
            Object newStandbyTenantId = ctx.get("newStandbyTenantId");
            if (newStandbyTenantId == null) {
                throw ExceptionUtils.newException(ErrorCodes.SOP_STEP_CONTEXT_INVALID, "execution context",
                        "newStandbyTenantId");
            }

            Long newTenantId = ((Number) newStandbyTenantId).longValue();
            // Log sync is checked with a null cluster id, so only the tenant id identifies the new
            // standby.
            rebuildStandbyTenantOperationService.verifyStandbyTenantLogSyncNormal(
                    new McTenantKey(null, newTenantId));

            // The new standby must follow the same primary recorded at confirmation. Otherwise the
            // rebuild is reported as primary-changed.
            McTenantKey expectedPrimary =
                    new McTenantKey(contextLongParamNullable(ctx, "primaryOcpClusterId"),
                            contextLongParam(ctx, "primaryTenantId"));
            McTenantKey currentPrimary =
                    rebuildStandbyTenantOperationService.checkRebuildStandbyTenantPreconditions(newTenantId);
            if (!expectedPrimary.equals(currentPrimary)) {
                throw ExceptionUtils.newException(ErrorCodes.SOP_REBUILD_STANDBY_TENANT_PRIMARY_CHANGED);
            }
        });
    }

    /**
     * Reads the execution context first and falls back to targetParam. For example, if the context
     * lacks standbyTenantId and targetParam holds the Integer 42, the result is 42L. When the key
     * is missing from both, the error names targetParam, and a value that is not a Number is
     * rejected.
     */
    private static Long longParam(SopExecutionContext ctx, String key) {
        Object v = ctx.get(key);
        if (v == null) {
            v = ctx.getTargetParam().get(key);
        }
        if (v == null) {
            throw ExceptionUtils.newException(ErrorCodes.SOP_STEP_CONTEXT_INVALID, "targetParam", key);
        }
        ExceptionUtils.illegalArgs(v instanceof Number, ErrorCodes.SOP_STEP_CONTEXT_INVALID, "targetParam", key);
        return ((Number) v).longValue();
    }

    /**
     * Reads only the execution context, where the value must be present and numeric.
     */
    private static Long contextLongParam(SopExecutionContext ctx, String key) {
        Object v = ctx.get(key);
        if (v == null) {
            throw ExceptionUtils.newException(ErrorCodes.SOP_STEP_CONTEXT_INVALID, "execution context", key);
        }
        ExceptionUtils.illegalArgs(v instanceof Number, ErrorCodes.SOP_STEP_CONTEXT_INVALID, "execution context",
                key);
        return ((Number) v).longValue();
    }

    /**
     * Like contextLongParam, but an absent value yields null. A present value that is not a Number
     * is still rejected.
     */
    private static Long contextLongParamNullable(SopExecutionContext ctx, String key) {
        Object v = ctx.get(key);
        ExceptionUtils.illegalArgs(v == null || v instanceof Number, ErrorCodes.SOP_STEP_CONTEXT_INVALID,
                "execution context", key);
        return v == null ? null : ((Number) v).longValue();
    }

    private static McTenantKey primaryTenantKey(SopExecutionContext ctx) {
        return new McTenantKey(contextLongParamNullable(ctx, "primaryOcpClusterId"),
                contextLongParam(ctx, "primaryTenantId"));
    }

    /**
     * Primary ids in the create parameter take precedence. The confirm-step values are used only
     * when the parameter has no primaryTenantId.
     */
    private static McTenantKey primaryTenantKey(SopExecutionContext ctx, CreateStandbyTenantParam param) {
        if (param.getPrimaryTenantId() != null) {
            return new McTenantKey(param.getPrimaryOcpClusterId(), param.getPrimaryTenantId());
        }
        return primaryTenantKey(ctx);
    }

    /**
     * Reads the mode name from targetParam and matches it exactly to an enum constant, so a
     * lowercase "network" fails. A missing value and an unknown name raise the same error.
     */
    private static LogTransportMode sopLogTransportMode(SopExecutionContext ctx) {
        Object value = ctx.getTargetParam().get("logTransportMode");
        if (value == null) {
            throw ExceptionUtils.newException(ErrorCodes.SOP_REBUILD_STANDBY_TENANT_LOG_TRANSPORT_MODE_INVALID);
        }
        try {
            return LogTransportMode.valueOf(value.toString());
        } catch (IllegalArgumentException e) {
            throw ExceptionUtils.newException(ErrorCodes.SOP_REBUILD_STANDBY_TENANT_LOG_TRANSPORT_MODE_INVALID);
        }
    }

    private static LogTransportMode validateCreateStandbyTenantLogTransportMode(SopExecutionContext ctx,
            CreateStandbyTenantParam param) {
        LogTransportMode sopLogTransportMode = sopLogTransportMode(ctx);
        // A null mode in the parameter also fails here, because equals(null) is false. On success,
        // the returned value equals the procedure's mode.
        if (!sopLogTransportMode.equals(param.getLogTransportMode())) {
            throw ExceptionUtils.newException(ErrorCodes.SOP_REBUILD_STANDBY_TENANT_LOG_TRANSPORT_MODE_INVALID);
        }
        return param.getLogTransportMode();
    }

    private void recordBackupStorageDisplayInfo(SopExecutionContext ctx, CreateStandbyTenantParam param) {
        // No display info is recorded when the caller supplied backupConfig, or for a direct
        // NETWORK creation, since neither uses the primary's backup storage.
        if (param.getBackupConfig() != null) {
            return;
        }
        if (LogTransportMode.NETWORK.equals(param.getLogTransportMode())
                && !Boolean.TRUE.equals(param.getRestoreTenant())) {
            return;
        }
        BackupStorageDisplayInfo displayInfo = rebuildStandbyTenantOperationService.getBackupStorageDisplayInfo(
                primaryTenantKey(ctx, param));
        // A null result leaves the context unchanged. The log backup storage entry is added only
        // when it is present.
        if (displayInfo == null) {
            return;
        }
        ctx.put("logStorageMode", displayInfo.getLogStorageMode());
        ctx.put("backupStorageBaseInfo", displayInfo.getBackupStorageBaseInfo());
        if (displayInfo.getLogBackupStorageBaseInfo() != null) {
            ctx.put("logBackupStorageBaseInfo", displayInfo.getLogBackupStorageBaseInfo());
        }
    }

    private static CreateStandbyTenantParam readCreateStandbyTenantParam(SopExecutionContext ctx) {
        CreateStandbyTenantParam param = readCreateStandbyTenantParamIfPresent(ctx);
        // A missing or blank value, or one of an unsupported type, ends up here as
        // SOP_TARGET_PARAM_INVALID.
        ExceptionUtils.illegalArgs(param != null, ErrorCodes.SOP_TARGET_PARAM_INVALID);
        return param;
    }

    private static void validateCreateStandbyTenantParam(CreateStandbyTenantParam param) {
        // Required fields are a non-blank name, a positive primary tenant id and standby cluster
        // id, a mode, at least one zone, and a non-null parameters object, which may be empty.
        ExceptionUtils.illegalArgs(param.getName() != null && !param.getName().isBlank(),
                ErrorCodes.SOP_TARGET_PARAM_INVALID);
        ExceptionUtils.illegalArgs(param.getPrimaryTenantId() != null && param.getPrimaryTenantId() > 0,
                ErrorCodes.SOP_TARGET_PARAM_INVALID);
        ExceptionUtils.illegalArgs(param.getStandbyClusterId() != null && param.getStandbyClusterId() > 0,
                ErrorCodes.SOP_TARGET_PARAM_INVALID);
        ExceptionUtils.illegalArgs(param.getLogTransportMode() != null, ErrorCodes.SOP_TARGET_PARAM_INVALID);
        ExceptionUtils.illegalArgs(param.getZones() != null && !param.getZones().isEmpty(),
                ErrorCodes.SOP_TARGET_PARAM_INVALID);
        ExceptionUtils.illegalArgs(param.getParameters() != null, ErrorCodes.SOP_TARGET_PARAM_INVALID);
    }

    /**
     * Accepts either a JSON string or a Map. The Map is serialized and parsed again so that it
     * binds to the parameter type. A blank string or any other type yields null.
     */
    private static CreateStandbyTenantParam readCreateStandbyTenantParamIfPresent(SopExecutionContext ctx) {
        Object value = ctx.getTargetParam().get("createStandbyTenantParamJson");
        if (value instanceof String) {
            String stringValue = (String) value;
            if (stringValue.isBlank()) {
                return null;
            }
            return JsonUtils.fromJson(stringValue, CreateStandbyTenantParam.class);
        }
        if (value instanceof Map) {
            return JsonUtils.fromJson(JsonUtils.toJsonString(value), CreateStandbyTenantParam.class);
        }
        return null;
    }
}
