/*
 * For a cluster linked to an arbitration service, polls until none of that service's tenants has a
 * degraded log stream. The cluster record is loaded from CLUSTER_ID, and a cluster with no
 * arbitration service returns at once. Retry.executeUntilWithLimit bounds the loop by a limit
 * rather than a Duration. Rollback and cancel do nothing.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.arbitration.ArbitrationOperationHandler;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class WaitTenantReplicaRecoverTask implements Subtask {

    @Override
    public String getName() {
        return "Wait tenant replica recover";
    }

    @Override
    public int getDefaultTimeout() {
        return 1200;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        ArbitrationOperationHandler operationHandler = Beans.arbitrationOperationHandler();
        ObClusterEntity cluster = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        // Without an arbitration service there is no degraded-tenant list to query, so the task is
        // a no-op.
        if (cluster.getArbitrationService() == null) {
            log.info("Cluster {} is not related a arbitration, just skip", cluster.getName());
            return ctx;
        }
        // Each attempt re-queries the degraded tenants by the arbitration service id, so recovery
        // seen between attempts ends the loop.
        Retry.executeUntilWithLimit(() -> {
            List<ObTenantEntity> degradedTenants =
                    operationHandler.listDegradedTenants(cluster.getArbitrationService().getId());
            // CollectionUtils.isNotEmpty is false for both null and empty lists, so either result
            // counts as recovered and returns true.
            if (CollectionUtils.isNotEmpty(degradedTenants)) {
                List<String> tenantNames =
                        degradedTenants.stream().map(ObTenantEntity::getName).collect(Collectors.toList());
                // Tenant names are logged so a stuck wait shows which tenants are still degraded.
                log.info("Tenants {} already have degraded log stream !", tenantNames);
                return false;
            }
            return true;
        }, end -> end, 10, 100);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
