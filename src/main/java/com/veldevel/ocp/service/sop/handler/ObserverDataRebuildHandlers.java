/*
 * Registers Spring beans for the steps of a procedure that rebuilds a faulty observer's data on a
 * replacement host. CONFIRM_OBSERVER_TARGET resolves the target from the clusterId target
 * parameter and writes server, host, zone, tenant and per-tenant replica-plan snapshots into the
 * shared execution context as plain values. Later steps read those values back through the typed
 * helpers at the bottom, which reject a missing or mistyped value with SOP_STEP_CONTEXT_INVALID.
 * ADD_OBSERVER writes the replacement host id into the context. VERIFY_REPLICA_REBUILD then reads
 * it from there, so it depends on both earlier steps having run.
 */
package com.veldevel.ocp.service.sop.handler;

import static com.veldevel.ocp.core.i18n.ErrorCodes.SOP_OBSERVER_REBUILD_NOT_COMPLETE;
import static com.veldevel.ocp.core.i18n.ErrorCodes.SOP_OBSERVER_REBUILD_REPLACEMENT_OBSERVER_NOT_RUNNING;
import static com.veldevel.ocp.core.i18n.ErrorCodes.SOP_OBSERVER_REBUILD_TENANT_SET_CHANGED;
import static com.veldevel.ocp.core.i18n.ErrorCodes.SOP_STEP_CONTEXT_INVALID;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.newException;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ServerOperationService;
import com.veldevel.ocp.obops.cluster.param.AddServerParam;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.param.AddReplicaParam;
import com.veldevel.ocp.obops.tenant.replica.TenantReplicaService;
import com.veldevel.ocp.service.ob.ObConstraints;
import com.veldevel.ocp.service.sop.ObserverDataRebuildConstraints;
import com.veldevel.ocp.service.sop.SopTenantReplicaStateResolver;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@RequiredArgsConstructor
@Slf4j
public class ObserverDataRebuildHandlers {

    /**
     * Keys used both in the caller's target parameters and in the execution context; the same key
     * can be read from either source.
     */
    private static final String PARAM_CLUSTER_ID = "clusterId";
    private static final String PARAM_SERVER_ID = "serverId";
    private static final String PARAM_HOST_ID = "hostId";
    private static final String PARAM_FAULTY_OBSERVER_IP = "faultyObserverIp";
    private static final String PARAM_REPLACEMENT_HOST_ID = "replacementHostId";
    private static final String PARAM_REPLACEMENT_HOST_IP = "replacementHostIp";
    /**
     * Labels passed into SOP_STEP_CONTEXT_INVALID so the error tells whether the bad value came
     * from the execution context or the target parameters.
     */
    private static final String SOP_CONTEXT_SOURCE_EXECUTION = "execution context";
    private static final String SOP_CONTEXT_SOURCE_TARGET_PARAM = "targetParam";

    private final ServerOperationService serverOperationService;
    private final TenantReplicaService tenantReplicaService;
    private final HostService hostService;
    private final ObserverDataRebuildConstraints observerDataRebuildConstraints;
    private final ClusterDaoManager clusterDaoManager;
    private final ResourcePoolService resourcePoolService;
    private final SopTenantReplicaStateResolver tenantReplicaStateResolver;

    @Bean
    public ConfirmStepHandler confirmObserverTargetHandler() {
        // Every value put here is read back by later steps, so renaming a key means changing the
        // matching reader as well.
        return ConfirmStepHandler.of("CONFIRM_OBSERVER_TARGET", ctx -> {
            ObserverDataRebuildConstraints.ObserverDataRebuildTarget target =
                observerDataRebuildConstraints.resolveTarget(targetLongParam(ctx,
                    PARAM_CLUSTER_ID));
            ctx.put(PARAM_CLUSTER_ID, target.getClusterId());
            ctx.put(PARAM_SERVER_ID, target.getServerId());
            ctx.put(PARAM_HOST_ID, target.getHostId());
            ctx.put(PARAM_FAULTY_OBSERVER_IP, target.getFaultyObserverIp());
            ctx.put("zoneName", target.getZoneName());
            ctx.put("packageOperatingSystem", target.getPackageOperatingSystem());
            ctx.put("tenantNames", target.getTenantNames());
            ctx.put("tenantIdsToDelete", target.getTenantIdsToDelete());
            // Plans are stored as maps with the replica type as its string value, and
            // tenantReplicaPlan parses them back. Map.of throws NullPointerException on a null
            // value, so any plan with a null field fails this step.
            ctx.put("tenantReplicaPlans", target.getTenantReplicaPlans().stream()
                .map(plan -> java.util.Map.of(
                    "tenantId", plan.getTenantId(),
                    "unitSpecName", plan.getUnitSpecName(),
                    "unitCount", plan.getUnitCount(),
                    "replicaType", plan.getReplicaType().getValue()))
                .collect(Collectors.toList()));
        });
    }

    @Bean
    public ConfirmStepHandler forceDeleteHostHandler() {
        // Deletes the faulty observer's host recorded in the context by the confirm step, passing
        // the flags true and false as they stand.
        return ConfirmStepHandler.of("FORCE_DELETE_HOST", ctx -> {
            Long hostId = contextLongParam(ctx, PARAM_HOST_ID);
            hostService.deleteHost(hostId, true, false);
        });
    }

    @Bean
    public ExecutableStepHandler addObserverHandler() {
        return new ExecutableStepHandler() {
            @Override
            public String getStepKey() {
                return "ADD_OBSERVER";
            }

            // The replacement host's IP is stored in the context before the availability checks
            // run, so it is present even when a check then throws.
            @Override
            public void validate(SopExecutionContext context) {
                Host host = hostService.findHost(targetLongParam(context, PARAM_REPLACEMENT_HOST_ID));
                context.put(PARAM_REPLACEMENT_HOST_IP, host.getInnerIpAddress());
                ObConstraints.validateHostAvailable(host);
                ObConstraints.checkHostAvailableForOb(host);
            }

            // Adds one server on the replacement host to the recorded zone with the recorded
            // package OS. It returns the id from addServer as the single-element result.
            @Override
            public List<Long> execute(SopExecutionContext context) {
                Long clusterId = contextLongParam(context, PARAM_CLUSTER_ID);
                String zoneName = contextStringParam(context, "zoneName");
                Long hostId = targetLongParam(context, PARAM_REPLACEMENT_HOST_ID);
                String packageOs = contextStringParam(context, "packageOperatingSystem");
                AddServerParam param = new AddServerParam();
                param.setZoneName(zoneName);
                param.setServers(List.of(hostId));
                param.setPackageOperatingSystem(packageOs);
                // Copies the host id from the target parameters into the execution context,
                // because VERIFY_REPLICA_REBUILD reads it only from the context.
                context.put(PARAM_REPLACEMENT_HOST_ID, hostId);
                return List.of(serverOperationService.addServer(clusterId, param).getId());
            }
        };
    }

    @Bean
    public ExecutableStepHandler addTenantReplicaHandler() {
        // Submits one asynchronous add-replica task per plan whose replica is wholly missing in
        // the zone, and returns the ids of the submitted tasks.
        return ExecutableStepHandler.ofMulti("ADD_TENANT_REPLICA", ctx -> {
            String zoneName = contextStringParam(ctx, "zoneName");
            List<Long> taskIds = new java.util.ArrayList<>();
            for (TenantReplicaPlan plan : contextTenantReplicaPlans(ctx)) {
                SopTenantReplicaStateResolver.TenantReplicaState state =
                    tenantReplicaStateResolver.resolve(plan.getTenantId(), zoneName);
                // A replica counts only as all three parts missing or all three present. For
                // example, locality present, pool missing and unit present is neither, so the
                // check below throws SOP_OBSERVER_REBUILD_NOT_COMPLETE. A fully present replica is
                // skipped, so rerunning the step does not add it twice.
                boolean replicaAbsent = !state.isLocalityExists()
                    && !state.isResourcePoolExists()
                    && !state.isUnitExists();
                boolean replicaExists = state.isLocalityExists()
                    && state.isResourcePoolExists()
                    && state.isUnitExists();
                // Only a fully absent or fully present replica is accepted
                illegalArgs(replicaAbsent || replicaExists, SOP_OBSERVER_REBUILD_NOT_COMPLETE);
                if (replicaExists) {
                    log.info("Skip adding tenant replica because it already exists, tenantId={}, zoneName={}",
                        plan.getTenantId(), zoneName);
                    continue;
                }
                Long taskId = tenantReplicaService.addReplicaAsync(plan.getTenantId(), List.of(replicaParam(zoneName,
                    plan.getUnitSpecName(), plan.getUnitCount(), plan.getReplicaType()))).getId();
                // Each task is recorded as soon as it is submitted, so tasks for earlier plans
                // stay recorded even if a later plan throws.
                ctx.recordSubmittedTaskInstance(taskId);
                taskIds.add(taskId);
            }
            return taskIds;
        });
    }

    @Bean
    public ConfirmStepHandler verifyReplicaRebuildHandler() {
        return ConfirmStepHandler.of("VERIFY_REPLICA_REBUILD", ctx -> {
            Long clusterId = contextLongParam(ctx, PARAM_CLUSTER_ID);
            String zoneName = contextStringParam(ctx, "zoneName");
            Long replacementHostId = contextLongParam(ctx, PARAM_REPLACEMENT_HOST_ID);
            ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
            // The replacement server must sit on the replacement host, in the recorded zone, and
            // be RUNNING; otherwise the step fails before any tenant is checked.
            ObServerEntity replacementServer = cluster.getServers().stream()
                .filter(server -> replacementHostId.equals(server.getHostId()))
                .filter(server -> zoneName.equals(server.getZone().getName()))
                .filter(server -> server.getStatus() == ObServerStatus.RUNNING)
                .findFirst()
                .orElseThrow(() -> newException(SOP_OBSERVER_REBUILD_REPLACEMENT_OBSERVER_NOT_RUNNING));
            List<TenantReplicaPlan> tenantReplicaPlans = contextTenantReplicaPlans(ctx);
            // Non-sys tenants now in the cluster, compared with the snapshot that also has sys
            // tenants removed.
            Set<Long> currentTenantIds = cluster.getTenants().stream()
                .filter(tenant -> !tenant.isSys())
                .map(ObTenantEntity::getId)
                .collect(Collectors.toSet());
            Set<Long> snapshotTenantIds = snapshotTenantIds(ctx, cluster);
            if (!currentTenantIds.equals(snapshotTenantIds)) {
                // Example: snapshot {1, 2} and current {2, 3} give missing {1} and unexpected {3},
                // and all four sets go into the error.
                Set<Long> missingTenantIds = snapshotTenantIds.stream()
                    .filter(tenantId -> !currentTenantIds.contains(tenantId))
                    .collect(Collectors.toSet());
                Set<Long> unexpectedTenantIds = currentTenantIds.stream()
                    .filter(tenantId -> !snapshotTenantIds.contains(tenantId))
                    .collect(Collectors.toSet());
                throw newException(SOP_OBSERVER_REBUILD_TENANT_SET_CHANGED, snapshotTenantIds,
                    currentTenantIds, missingTenantIds, unexpectedTenantIds);
            }
            // allMatch on an empty plan list yields true, so a snapshot with no plans passes once
            // the server and tenant-set checks hold.
            boolean allRebuilt = tenantReplicaPlans.stream()
                .allMatch(plan -> isReplicaRebuilt(plan, zoneName, replacementServer.getId()));
            if (!allRebuilt) {
                throw newException(SOP_OBSERVER_REBUILD_NOT_COMPLETE);
            }
        });
    }

    /**
     * Builds a one-zone add-replica request with a single resource pool of the planned unit spec
     * and unit count.
     */
    private static AddReplicaParam replicaParam(String zoneName, String unitSpecName, Long unitCount,
        ReplicaType replicaType) {
        AddReplicaParam.AddReplicaPoolParam resourcePool = new AddReplicaParam.AddReplicaPoolParam();
        resourcePool.setUnitSpecName(unitSpecName);
        resourcePool.setUnitCount(unitCount);
        AddReplicaParam parameter = new AddReplicaParam();
        parameter.setZoneName(zoneName);
        parameter.setReplicaType(replicaType);
        parameter.setResourcePool(resourcePool);
        return parameter;
    }

    /**
     * Rebuilt means locality and pool exist, the unit count equals the plan, and every unit is on
     * the replacement server. For example, with unitCount 2 and replacement id 7, units on servers
     * 7 and 7 pass, while a single unit, or units on 7 and 9, fail.
     */
    private boolean isReplicaRebuilt(TenantReplicaPlan plan, String zoneName, Long replacementServerId) {
        SopTenantReplicaStateResolver.TenantReplicaState state =
            tenantReplicaStateResolver.resolve(plan.getTenantId(), zoneName);
        return state.isLocalityExists()
            && state.isResourcePoolExists()
            && state.getUnits().size() == plan.getUnitCount()
            && state.getUnits().stream().allMatch(unit -> replacementServerId.equals(unit.getServerId()));
    }

    /**
     * The value must be a List, and each element is parsed by tenantReplicaPlan, so one malformed
     * element fails the whole read.
     */
    private static List<TenantReplicaPlan> contextTenantReplicaPlans(SopExecutionContext context) {
        Object value = context.get("tenantReplicaPlans");
        illegalArgs(value instanceof List, SOP_STEP_CONTEXT_INVALID, SOP_CONTEXT_SOURCE_EXECUTION, "tenantReplicaPlans");
        return ((List<?>) value).stream()
            .map(ObserverDataRebuildHandlers::tenantReplicaPlan)
            .collect(Collectors.toList());
    }

    /**
     * Each element must be a Map. A bad field reports the key "tenantReplicaPlans", except a bad
     * replica type, which reports "replicaType".
     */
    private static TenantReplicaPlan tenantReplicaPlan(Object value) {
        illegalArgs(value instanceof java.util.Map, SOP_STEP_CONTEXT_INVALID, SOP_CONTEXT_SOURCE_EXECUTION,
            "tenantReplicaPlans");
        java.util.Map<?, ?> plan = (java.util.Map<?, ?>) value;
        return TenantReplicaPlan.builder()
            .tenantId(requiredLong(plan.get("tenantId"), SOP_CONTEXT_SOURCE_EXECUTION, "tenantReplicaPlans"))
            .unitSpecName(requiredString(plan.get("unitSpecName"), SOP_CONTEXT_SOURCE_EXECUTION, "tenantReplicaPlans"))
            .unitCount(requiredLong(plan.get("unitCount"), SOP_CONTEXT_SOURCE_EXECUTION, "tenantReplicaPlans"))
            .replicaType(requiredReplicaType(plan.get("replicaType")))
            .build();
    }

    /**
     * The stored string is mapped back with ReplicaType.fromValue, and a null result is rejected
     * as invalid context.
     */
    private static ReplicaType requiredReplicaType(Object value) {
        ReplicaType replicaType = ReplicaType.fromValue(requiredString(value, SOP_CONTEXT_SOURCE_EXECUTION,
            "replicaType"));
        illegalArgs(replicaType != null, SOP_STEP_CONTEXT_INVALID, SOP_CONTEXT_SOURCE_EXECUTION, "replicaType");
        return replicaType;
    }

    /**
     * Reads from the caller-supplied target parameters, unlike contextLongParam, which reads
     * values written by earlier steps.
     */
    private static Long targetLongParam(SopExecutionContext context, String key) {
        return requiredLong(context.getTargetParam().get(key), SOP_CONTEXT_SOURCE_TARGET_PARAM, key);
    }

    private static Long contextLongParam(SopExecutionContext context, String key) {
        return requiredLong(context.get(key), SOP_CONTEXT_SOURCE_EXECUTION, key);
    }

    /**
     * Every element must be a Number; one non-number fails the whole list.
     */
    private static List<Long> contextLongList(SopExecutionContext context, String key) {
        Object value = context.get(key);
        illegalArgs(value instanceof List, SOP_STEP_CONTEXT_INVALID, SOP_CONTEXT_SOURCE_EXECUTION, key);
        return ((List<?>) value).stream()
            .map(item -> requiredLong(item, SOP_CONTEXT_SOURCE_EXECUTION, key))
            .collect(Collectors.toList());
    }

    /**
     * Uses tenantIdsToDelete when the context has it and falls back to the plans' tenant ids
     * otherwise. Sys tenant ids are then removed so the set matches how the current tenant set is
     * built.
     */
    private static Set<Long> snapshotTenantIds(SopExecutionContext context, ObClusterEntity cluster) {
        Set<Long> tenantIds;
        if (context.get("tenantIdsToDelete") != null) {
            tenantIds = contextLongList(context, "tenantIdsToDelete").stream()
                .collect(Collectors.toSet());
        } else {
            tenantIds = contextTenantReplicaPlans(context).stream()
                .map(TenantReplicaPlan::getTenantId)
                .collect(Collectors.toSet());
        }
        tenantIds.removeAll(cluster.getTenants().stream()
            .filter(ObTenantEntity::isSys)
            .map(ObTenantEntity::getId)
            .collect(Collectors.toSet()));
        return tenantIds;
    }

    private static String contextStringParam(SopExecutionContext context, String key) {
        return requiredString(context.get(key), SOP_CONTEXT_SOURCE_EXECUTION, key);
    }

    /**
     * Any Number is accepted and converted with longValue, so an Integer 5 becomes 5L and a Double
     * 2.9 is truncated to 2.
     */
    private static Long requiredLong(Object value, String source, String key) {
        illegalArgs(value instanceof Number, SOP_STEP_CONTEXT_INVALID, source, key);
        return ((Number) value).longValue();
    }

    /**
     * No conversion is done; a non-String value, including null, is rejected.
     */
    private static String requiredString(Object value, String source, String key) {
        illegalArgs(value instanceof String, SOP_STEP_CONTEXT_INVALID, source, key);
        return (String) value;
    }

    /**
     * Immutable typed form of one plan map from the context, built only through tenantReplicaPlan.
     */
    @Value
    @Builder
    private static class TenantReplicaPlan {
        Long tenantId;

        String unitSpecName;

        Long unitCount;

        ReplicaType replicaType;
    }
}
