/*
 * Registers two step handlers shared across SOP types: one deletes tenant replicas in a zone, the
 * other deletes an observer server. Each handler picks its inputs from the execution context or
 * from targetParam depending on the SOP type. Replica deletion classifies each tenant by its
 * resolved replica state, submits either a replica deletion or a resource-pool cleanup task, skips
 * tenants with nothing left, and after the loop fails if any tenant still has only units. Typed
 * lookup helpers raise SOP_STEP_CONTEXT_INVALID naming the source and key.
 */
package com.veldevel.ocp.service.sop.handler;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ServerOperationService;
import com.veldevel.ocp.obops.cluster.param.DeleteObServerRequest;
import com.veldevel.ocp.obops.tenant.param.DeleteReplicaParam;
import com.veldevel.ocp.obops.tenant.replica.TenantReplicaService;
import com.veldevel.ocp.service.sop.FaultyObserverUtils;
import com.veldevel.ocp.service.sop.SopTenantReplicaStateResolver;
import com.veldevel.ocp.service.sop.enums.SopType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@RequiredArgsConstructor
@Slf4j
public class SharedSopStepHandlers {

    private final ServerOperationService serverOperationService;
    private final TenantReplicaService tenantReplicaService;
    private final ClusterDaoManager clusterDaoManager;
    private final SopTenantReplicaStateResolver tenantReplicaStateResolver;

    @Bean
    public ExecutableStepHandler deleteTenantReplicaHandler() {
        // Observer data rebuild: zone and tenants from the execution context.
        // Otherwise: affected tenants from the execution context if present, else a single tenant from targetParam.
        return ExecutableStepHandler.ofMulti("DELETE_TENANT_REPLICA", ctx -> {
            String zoneName;
            List<Long> tenantIds;
            // The SOP type check comes first, so a data-rebuild run uses tenantIdsToDelete even
            // when affectedTenantIds is also present.
            if (ctx.getSopType() == SopType.OBSERVER_DATA_REBUILD) {
                zoneName = contextStringParam(ctx, "zoneName");
                tenantIds = contextLongList(ctx, "tenantIdsToDelete");
            } else if (ctx.getContext().containsKey("affectedTenantIds")) {
                zoneName = contextStringParam(ctx, "zoneName");
                tenantIds = contextLongList(ctx, "affectedTenantIds");
            } else {
                zoneName = targetStringParam(ctx, "zoneName");
                tenantIds = List.of(targetLongParam(ctx, "tenantId"));
            }
            return deleteTenantReplicaTasks(ctx, tenantIds, zoneName);
        });
    }

    /**
     * State checks go from most to least complete. A tenant with a locality gets a replica
     * deletion. One with only a resource pool gets a pool cleanup. One with only units gets no
     * task and is reported as an error. One with none of these is skipped.
     */
    private List<Long> deleteTenantReplicaTasks(SopExecutionContext context, List<Long> tenantIds, String zoneName) {
        List<Long> skippedTenantIds = new ArrayList<>();
        List<Long> replicaTaskTenantIds = new ArrayList<>();
        List<Long> cleanupTaskTenantIds = new ArrayList<>();
        List<Long> taskIds = new ArrayList<>();
        List<String> orphanUnitStates = new ArrayList<>();
        for (Long tenantId : tenantIds) {
            SopTenantReplicaStateResolver.TenantReplicaState state =
                    tenantReplicaStateResolver.resolve(tenantId, zoneName);
            Long taskId;
            if (state.isLocalityExists()) {
                taskId = deleteReplica(tenantId, zoneName);
                replicaTaskTenantIds.add(tenantId);
            } else if (state.isResourcePoolExists()) {
                taskId = tenantReplicaService.deleteResourcePool(tenantId, zoneName).getId();
                cleanupTaskTenantIds.add(tenantId);
            } else if (state.isUnitExists()) {
                orphanUnitStates.add(tenantState(tenantId, state));
                continue;
            } else {
                skippedTenantIds.add(tenantId);
                continue;
            }
            // Only the two branches that submit a task reach this point. Each id is both recorded
            // on the context and returned.
            taskIds.add(taskId);
            context.recordSubmittedTaskInstance(taskId);
        }
        log.info("SOP DELETE_TENANT_REPLICA unit/locality check result, zone={}, skippedTenantIds={}, "
                + "replicaTaskTenantIds={}, cleanupTaskTenantIds={}, taskIds={}",
                zoneName,
                skippedTenantIds,
                replicaTaskTenantIds,
                cleanupTaskTenantIds,
                taskIds);
        // The orphan-unit check runs after the loop, so tasks for the other tenants are already
        // submitted when this error is thrown.
        ExceptionUtils.illegalArgs(orphanUnitStates.isEmpty(), ErrorCodes.SOP_TENANT_REPLICA_NOT_CLEARED, zoneName,
                orphanUnitStates);
        return taskIds;
    }

    @Bean
    public ExecutableStepHandler deleteObserverHandler() {
        // Arbitration and data rebuild SOPs take the server from the execution context and re-check it still exists;
        // other SOPs take it from targetParam.
        return ExecutableStepHandler.of("DELETE_OBSERVER", ctx -> {
            Long clusterId;
            Long serverId;
            // For these SOP types the server must still exist in the cluster before it is deleted.
            // Other types take the ids from targetParam without that re-check.
            if (ctx.getSopType() == SopType.ARBITRATION_FOR_FAULTY_REPLICA
                    || ctx.getSopType() == SopType.OBSERVER_DATA_REBUILD) {
                clusterId = contextLongParam(ctx, "clusterId");
                serverId = contextLongParam(ctx, "serverId");
                FaultyObserverUtils.checkFaultyServerStillPresent(clusterDaoManager, clusterId, serverId);
            } else {
                clusterId = targetLongParam(ctx, "clusterId");
                serverId = targetLongParam(ctx, "serverId");
            }
            // The delete request carries only the server id. The step's result is the returned
            // task id.
            return serverOperationService
                    .deleteServer(clusterId, DeleteObServerRequest.builder().serverId(serverId).build()).getId();
        });
    }

    private static String tenantState(Long tenantId, SopTenantReplicaStateResolver.TenantReplicaState state) {
        // Produces, for example, "tenantId=7(locality=false, resourcePool=false, unit=true)" for a
        // tenant that has only units left.
        return String.format("tenantId=%d(locality=%s, resourcePool=%s, unit=%s)", tenantId,
                state.isLocalityExists(), state.isResourcePoolExists(), state.isUnitExists());
    }

    private Long deleteReplica(Long tenantId, String zoneName) {
        // One replica parameter is built with just the zone name, so only that zone's replica is
        // removed.
        DeleteReplicaParam parameter = new DeleteReplicaParam();
        parameter.setZoneName(zoneName);
        return tenantReplicaService.deleteReplica(tenantId, List.of(parameter)).getId();
    }

    private static Long targetLongParam(SopExecutionContext context, String key) {
        return requiredLong(context.getTargetParam().get(key), "targetParam", key);
    }

    private static String targetStringParam(SopExecutionContext context, String key) {
        Object value = context.getTargetParam().get(key);
        // A null or non-string value fails, while an empty string is accepted.
        ExceptionUtils.illegalArgs(value instanceof String, ErrorCodes.SOP_STEP_CONTEXT_INVALID, "targetParam", key);
        return (String) value;
    }

    private static Long contextLongParam(SopExecutionContext context, String key) {
        return requiredLong(context.get(key), "execution context", key);
    }

    private static String contextStringParam(SopExecutionContext context, String key) {
        Object value = context.get(key);
        ExceptionUtils.illegalArgs(value instanceof String, ErrorCodes.SOP_STEP_CONTEXT_INVALID, "execution context",
                key);
        return (String) value;
    }

    private static Long requiredLong(Object value, String source, String key) {
        // A null value fails because instanceof is false. Any Number is converted with longValue,
        // so Integer and Long values both work.
        ExceptionUtils.illegalArgs(value instanceof Number, ErrorCodes.SOP_STEP_CONTEXT_INVALID, source, key);
        return ((Number) value).longValue();
    }

    private static List<Long> contextLongList(SopExecutionContext context, String key) {
        Object value = context.get(key);
        ExceptionUtils.illegalArgs(value instanceof List, ErrorCodes.SOP_STEP_CONTEXT_INVALID, "execution context",
                key);
        // Every element must be a Number or the whole lookup fails. An empty list yields no tenant
        // ids, so no tasks are submitted.
        return ((List<?>) value).stream()
                .map(item -> requiredLong(item, "execution context", key))
                .collect(Collectors.toList());
    }
}
