/*
 * Renames an OB cluster and the things keyed by its name. run reads the old name, the new name
 * from DISCONNECT_NEW_CLUSTER_NAME and the obClusterId. It renames the metadb record (plus the
 * leader's multi-cluster copy in multi-cluster mode) and the matching OB_CLUSTER host service. It
 * then drops the cached OB version under the old name and publishes a cache refresh for both
 * names. Rollback is prohibited and does nothing, so a failure partway leaves the earlier renames
 * in place.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateObClusterNameTask implements Subtask {

    @Override
    public String getName() {
        return "Update cluster name";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    /**
     * Renames locally by old name plus obClusterId. Only in multi-cluster mode does it repeat the
     * rename through the operation manager of the leader found via OcpClusterManager.
     */
    public void updateClusterName(String clusterName, Long obClusterId, String newClusterName) {
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        clusterDaoManager.updateClusterName(clusterName, obClusterId, newClusterName);
        OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
            OcpCluster leaderOcpCluster = ocpClusterManager.getLeaderOcpCluster();
            McObClusterOperationManager operationManager = OcpMultiClusterOperationManagers
                    .getMcObClusterOperationManager(leaderOcpCluster);
            operationManager.updateMcObClusterName(clusterName, obClusterId, newClusterName);
        }
    }

    /**
     * Host service names are built from the cluster name and obClusterId, so the old and new names
     * go through the same helper and only the name part differs.
     */
    public void updateHostServiceInfo(String clusterName, Long obClusterId, String newClusterName) {
        HostServiceManager hostServiceManager = Beans.hostServiceManager();
        String serviceName = ClusterOperationUtils.buildHostServiceName(clusterName, obClusterId);
        String newServiceName = ClusterOperationUtils.buildHostServiceName(newClusterName, obClusterId);
        hostServiceManager.updateServiceName(HostServiceType.OB_CLUSTER, serviceName, newServiceName);
    }

    @Override
    public Context run(Context ctx) {
        String clusterName = ContextUtils.getContextValue(ctx, ContextKey.CLUSTER_NAME);
        String newClusterName = ContextUtils.getContextValue(ctx, ContextKey.DISCONNECT_NEW_CLUSTER_NAME);
        Long obClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OB_CLUSTER_ID);
        updateClusterName(clusterName, obClusterId, newClusterName);

        updateHostServiceInfo(clusterName, obClusterId, newClusterName);
        // The cache is keyed by the old name, which no longer matches the cluster after the rename
        // above.
        ObConnectTemplate.invalidateObVersion(clusterName);
        DistributedEventPublisher distributedEventPublisher = BeanUtils.getBean(DistributedEventPublisher.class);
        // Both names are sent so that caches held under the old name and under the new one are
        // refreshed.
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(Arrays.asList(clusterName, newClusterName)));
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {}
}
