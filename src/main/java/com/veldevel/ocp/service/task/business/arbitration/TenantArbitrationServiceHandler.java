/*
 * Turns the arbitration service on or off for the eligible tenants of a cluster, keeps the metadb
 * tenant rows in step, and cleans arbitration replicas for a cluster on an arbitration host.
 * Enabling and disabling take the same path. Tenants are listed through an ObOperator for the
 * cluster, and each tenant whose live status differs from the target is switched. The matching
 * metadb rows are then updated in one batch, and the cluster is polled until the switched tenants
 * report the target status. getObTenantIdToEntityIdMap links live tenant ids to metadb entity ids,
 * and getClusterId reads the cluster id from a task Context.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.ob.request.CleanObArbitrationReplicaRequest;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.util.TenantValidateUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class TenantArbitrationServiceHandler {

    /**
     * A tenant is switched on only if its locality passes the arbitration check and its status is
     * disabled. Enabled tenants are only logged, and tenants with a null status, or one for which
     * neither isEnabled nor isDisabled holds, are left alone. Example: tenants with statuses
     * enabled, disabled and null give one enable call, and only that tenant is updated and waited
     * for.
     */
    public void enableTenantArbitrationService(Long clusterId) {
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObOperator obOperator = Beans.userObOperatorFactory().createObOperator(clusterId);
        List<ObTenant> obTenants = obOperator.tenant().listTenant();
        List<Long> obTenantIdsToCheck = new ArrayList<>();
        List<Long> tenantIdsToUpdate = new ArrayList<>();
        // The map is keyed by the live ob tenant id and holds the metadb entity id. It is built
        // once before the loop, so each tenant lookup is a map read.
        Map<Long, Long> tenantNameToEntityIdMap = getObTenantIdToEntityIdMap(clusterId);
        for (ObTenant obTenant : obTenants) {
            String tenantName = obTenant.getTenantName();
            boolean allowArbitration =
                    TenantValidateUtils.checkArbitrationTenantLocality(obTenant.getLocality());
            if (!allowArbitration) {
                continue;
            }
            TenantArbitrationStatus arbitrationStatus = obTenant.getArbitrationServiceStatus();
            if (arbitrationStatus == null) {
                continue;
            }
            if (arbitrationStatus.isEnabled()) {
                log.info("Tenant {} arbitration service is already enabled.", tenantName);
            } else if (arbitrationStatus.isDisabled()) {
                log.info("Begin to enable tenant {} arbitration service", tenantName);
                obOperator.arbitration().enableArbitrationService(tenantName);
                log.info("Success to enable tenant {} arbitration service", tenantName);
                // A tenant with no metadb row is still enabled and waited on, but no row is
                // updated for it.
                Long tenantEntityId = tenantNameToEntityIdMap.get(obTenant.getTenantId());
                if (tenantEntityId != null) {
                    tenantIdsToUpdate.add(tenantEntityId);
                }
                obTenantIdsToCheck.add(obTenant.getTenantId());
            }
        }
        // The metadb rows are written before the wait, so they already hold ENABLED if the wait
        // later throws.
        if (!tenantIdsToUpdate.isEmpty()) {
            tenantDaoManager.updateArbitrationStatus(tenantIdsToUpdate, TenantArbitrationStatus.ENABLED);
        }
        if (!obTenantIdsToCheck.isEmpty()) {
            waitTenantArbitrationStatusTo(obOperator, obTenantIdsToCheck, TenantArbitrationStatus.ENABLED);
        }
    }

    /**
     * Unlike enabling, no locality check is made here: every tenant whose status is enabled is
     * switched off.
     */
    public void disableTenantArbitrationService(Long clusterId) {
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObOperator obOperator = Beans.userObOperatorFactory().createObOperator(clusterId);
        List<ObTenant> obTenants = obOperator.tenant().listTenant();
        List<Long> obTenantIdsToCheck = new ArrayList<>();
        List<Long> tenantIdsToUpdate = new ArrayList<>();
        Map<Long, Long> tenantNameToEntityIdMap = getObTenantIdToEntityIdMap(clusterId);
        for (ObTenant obTenant : obTenants) {
            String tenantName = obTenant.getTenantName();
            TenantArbitrationStatus arbitrationStatus = obTenant.getArbitrationServiceStatus();
            if (arbitrationStatus == null) {
                continue;
            }
            if (arbitrationStatus.isDisabled()) {
                log.info("Tenant {} arbitration service is already disabled.", tenantName);
            } else if (arbitrationStatus.isEnabled()) {
                log.info("Begin to disable tenant {} arbitration service", tenantName);
                obOperator.arbitration().disableArbitrationService(tenantName);
                log.info("Success to disable tenant {} arbitration service", tenantName);
                Long tenantEntityId = tenantNameToEntityIdMap.get(obTenant.getTenantId());
                if (tenantEntityId != null) {
                    tenantIdsToUpdate.add(tenantEntityId);
                }
                obTenantIdsToCheck.add(obTenant.getTenantId());
            }
        }
        if (!tenantIdsToUpdate.isEmpty()) {
            tenantDaoManager.updateArbitrationStatus(tenantIdsToUpdate, TenantArbitrationStatus.DISABLED);
        }
        if (!obTenantIdsToCheck.isEmpty()) {
            waitTenantArbitrationStatusTo(obOperator, obTenantIdsToCheck, TenantArbitrationStatus.DISABLED);
        }
    }

    /**
     * Each attempt relists all tenants and keeps only the watched ids, so a watched tenant that is
     * no longer listed drops out and does not hold up the wait. The lambda returns true once no
     * watched tenant differs from targetStatus. res -> res makes that boolean the stop condition,
     * and 5 and 300 are the limits handed to Retry.executeUntilWithLimit.
     */
    private void waitTenantArbitrationStatusTo(ObOperator obOperator, List<Long> tenantIdsToCheck,
            TenantArbitrationStatus targetStatus) {
        Retry.executeUntilWithLimit(() -> {
            List<ObTenant> tenantsToWaitFor = obOperator.tenant().listTenant().stream().filter(
                    tenant -> tenantIdsToCheck.contains(tenant.getTenantId())).collect(Collectors.toList());
            List<String> notReadyTenants =
                    tenantsToWaitFor.stream().filter(t -> !targetStatus.equals(t.getArbitrationServiceStatus())).map(
                            ObTenant::getTenantName).collect(Collectors.toList());
            // This is logged on every attempt, including the last one, where the list is empty.
            log.info("Tenants {} were still not {} arbitration", notReadyTenants, targetStatus);
            return CollectionUtils.isEmpty(notReadyTenants);
        }, res -> res, 5, 300);
    }

    /**
     * Validate.notNull throws NullPointerException when neither key yields a value, and
     * Long.parseLong throws NumberFormatException on a non-numeric string.
     */
    public Long getClusterId(Context ctx) {
        String clusterIdStr = ctx.get(ContextKey.CLUSTER_ID.getValue(), ContextKey.CLUSTER_IDS.getValue());
        Validate.notNull(clusterIdStr);
        return Long.parseLong(clusterIdStr);
    }

    /**
     * The agent on the arbitration service's own host does the cleanup. It is addressed by the
     * service's ip, port, install path and run user, and scoped to the cluster's ob cluster id.
     */
    public void cleanArbitrationReplica(ObClusterEntity cluster, ArbitrationServiceEntity arbitration) {
        Long hostId = arbitration.getHost().getId();
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        CleanObArbitrationReplicaRequest request = CleanObArbitrationReplicaRequest.builder()
                .hostIp(arbitration.getSvrIp())
                .svrPort(arbitration.getSvrPort())
                .installPath(arbitration.getInstallPath())
                .runUser(arbitration.getRunUser())
                .obClusterId(cluster.getObClusterId())
                .build();
        agentExecutor.cleanObArbitrationReplicas(request);
        log.info("Success to clean ob cluster {} replication ob arbitration service {}",
                cluster.getObClusterId(), arbitration.getServiceName());
    }

    /**
     * Collectors.toMap throws IllegalStateException if two tenant entities share an ob tenant id,
     * and NullPointerException if an entity id is null.
     */
    private static Map<Long, Long> getObTenantIdToEntityIdMap(Long clusterId) {
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        List<ObTenantEntity> tenantEntities = obClusterEntity.getTenants();
        return tenantEntities.stream().collect(Collectors.toMap(
                ObTenantEntity::getObTenantId, ObTenantEntity::getId));
    }
}
