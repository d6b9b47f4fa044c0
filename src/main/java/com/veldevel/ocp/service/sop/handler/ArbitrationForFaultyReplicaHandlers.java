/*
 * Registers four SOP step handlers as Spring beans that set up arbitration for a cluster. The
 * target confirmation resolves the arbitration target from the execution's target parameters and
 * writes cluster, server, zone, affected tenants, an optional group and the resolved arbitration
 * service id into the shared execution context. The other three steps read clusterId and
 * resolvedArbitrationServiceId back from that context: one submits an add-arbitration task, one
 * submits an enable-arbitration task per tenant, and a final confirmation checks that the service
 * is running and that every tenant has arbitration enabled. Those three fail the context check
 * unless the target confirmation has already run.
 */
package com.veldevel.ocp.service.sop.handler;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterOperationService;
import com.veldevel.ocp.obops.cluster.param.AddArbitrationParam;
import com.veldevel.ocp.obops.tenant.TenantOperationService;
import com.veldevel.ocp.obops.tenant.param.EnableArbitrationRequest;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.service.sop.ArbitrationSopConstraints;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@RequiredArgsConstructor
@Configuration
public class ArbitrationForFaultyReplicaHandlers {

    private final ClusterOperationService clusterOperationService;
    private final TenantOperationService tenantOperationService;
    private final ArbitrationSopConstraints arbitrationSopConstraints;
    private final ClusterDaoManager clusterDaoManager;
    private final ArbitrationDaoManager arbitrationDaoManager;

    @Bean
    public ConfirmStepHandler confirmArbitrationTargetHandler() {
        // Cluster id is required, while the arbitration service and group ids may be absent and
        // are passed on as null.
        return ConfirmStepHandler.of("CONFIRM_ARBITRATION_TARGET", ctx -> {
            ArbitrationSopConstraints.ArbitrationTarget target = arbitrationSopConstraints.resolveArbitrationTarget(
                    targetLongParam(ctx, "clusterId"),
                    targetLongParamNullable(ctx, "arbitrationServiceId"),
                    targetLongParamNullable(ctx, "arbitrationGroupId"));
            // Store the resolved target in the context for the following steps
            ctx.put("clusterId", target.getClusterId());
            ctx.put("serverId", target.getServerId());
            ctx.put("zoneName", target.getZoneName());
            ctx.put("affectedTenantIds", target.getAffectedTenantIds());
            // The group id is stored only when resolved, so readers of this key must treat it as
            // optional.
            if (target.getArbitrationGroupId() != null) {
                ctx.put("arbitrationGroupId", target.getArbitrationGroupId());
            }
            // Later steps read this key through contextLongParam, so a null stored here makes the
            // requiredLong check reject them.
            ctx.put("resolvedArbitrationServiceId", target.getResolvedArbitrationServiceId());
        });
    }

    @Bean
    public ExecutableStepHandler addArbitrationServiceHandler() {
        return ExecutableStepHandler.of("ADD_ARBITRATION_SERVICE", ctx -> {
            // The service is added with arbitration left disabled; tenants are switched on
            // separately by ENABLE_TENANT_ARBITRATION.
            AddArbitrationParam parameter = AddArbitrationParam.builder()
                    .arbitrationServiceId(contextLongParam(ctx, "resolvedArbitrationServiceId"))
                    .enabledArbitration(false)
                    .build();
            // Only the async task's id is returned, and ExecutableStepHandler.of wraps it into a
            // one-element list.
            return clusterOperationService.addArbitrationAsync(
                    contextLongParam(ctx, "clusterId"), parameter).getId();
        });
    }

    @Bean
    public ExecutableStepHandler enableTenantArbitrationHandler() {
        // Tenants are read from the cluster when the step runs, and each one gets its own task; a
        // cluster with no tenants yields an empty list.
        return ExecutableStepHandler.ofMulti("ENABLE_TENANT_ARBITRATION", ctx -> clusterDaoManager
                .nullSafeGetCluster(contextLongParam(ctx, "clusterId"))
                .getTenants().stream()
                .map(ObTenantEntity::getId)
                .map(tenantId -> enableArbitration(ctx, tenantId))
                .collect(Collectors.toList()));
    }

    /**
     * The task id is both recorded on the context and returned, so it appears in the step's result
     * list as well.
     */
    private Long enableArbitration(SopExecutionContext context, Long tenantId) {
        TaskInstance task = tenantOperationService.enableArbitration(EnableArbitrationRequest.builder()
                .tenantId(tenantId)
                .build());
        context.recordSubmittedTaskInstance(task.getId());
        return task.getId();
    }

    @Bean
    public ConfirmStepHandler verifyTenantArbitrationHandler() {
        // Submits nothing; it only checks and stops the step at the first unmet condition, with
        // the service status checked before tenant status.
        return ConfirmStepHandler.of("VERIFY_TENANT_ARBITRATION", ctx -> {
            Long clusterId = contextLongParam(ctx, "clusterId");
            Long arbitrationServiceId = contextLongParam(ctx, "resolvedArbitrationServiceId");
            ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
            ArbitrationServiceEntity arbitrationService = arbitrationDaoManager.nullSafeGet(arbitrationServiceId);
            checkArbitrationServiceStatus(arbitrationService);
            checkTenantArbitrationStatus(cluster);
        });
    }

    private void checkArbitrationServiceStatus(ArbitrationServiceEntity arbitrationService) {
        ExceptionUtils.illegalArgs(arbitrationService.getStatus() == ArbitrationServiceStatus.RUNNING,
                ErrorCodes.SOP_ARBITRATION_SERVICE_NOT_RUNNING);
    }

    private void checkTenantArbitrationStatus(ObClusterEntity cluster) {
        // allMatch is true on an empty stream, so a cluster with no tenants passes this check.
        boolean allEnabled = cluster.getTenants().stream()
                .allMatch(tenant -> tenant.getArbitrationStatus() == TenantArbitrationStatus.ENABLED);
        ExceptionUtils.illegalArgs(allEnabled, ErrorCodes.SOP_TENANT_ARBITRATION_NOT_ENABLED);
    }

    /**
     * A missing key fails the same way as a non-numeric value.
     */
    private static Long targetLongParam(SopExecutionContext context, String key) {
        return requiredLong(context.getTargetParam().get(key), "targetParam", key);
    }

    /**
     * An absent key gives null, but a present non-numeric value is still rejected.
     */
    private static Long targetLongParamNullable(SopExecutionContext context, String key) {
        Object value = context.getTargetParam().get(key);
        return value == null ? null : requiredLong(value, "targetParam", key);
    }

    private static Long contextLongParam(SopExecutionContext context, String key) {
        return requiredLong(context.get(key), "execution context", key);
    }

    /**
     * Accepts any Number and widens it, so Integer 7 returns 7L; null or the string "7" is
     * rejected with SOP_STEP_CONTEXT_INVALID naming the source and key.
     */
    private static Long requiredLong(Object value, String source, String key) {
        ExceptionUtils.illegalArgs(value instanceof Number, ErrorCodes.SOP_STEP_CONTEXT_INVALID, source, key);
        return ((Number) value).longValue();
    }
}
