/*
 * Before a standby cluster is promoted to primary, this step checks that the old primary's
 * observer ports are not alive on the hosts that will serve as rootservers. It collects the host
 * ids of the rootserver servers in the CLUSTER_ID cluster. It then builds host, ip, port and
 * SQL-port identities for every server of the PRIMARY_CLUSTER_ID cluster. Each host is checked
 * against all identities through ClusterOperationUtils. Rollback sets the STANDBY_CLUSTER_ID
 * cluster back to RUNNING and re-syncs its info, although the framework is told not to roll it
 * back.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.model.ServerIdentify;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FailoverToPrimaryCheckTask implements Subtask {

    private static final String TASK_NAME = "Failover to Primary Check";
    /**
     * 1800 seconds, 30 minutes.
     */
    private static final int TASK_TIMEOUT_SECOND = 30 * 60;

    @Override
    public Context run(Context context) {
        // The primary id is read by its string key and the standby id by ContextKey.
        // Long.parseLong throws NumberFormatException if either is missing or not numeric.
        String primaryClusterIdStr = context.get(ContextKey.PRIMARY_CLUSTER_ID.getValue());
        String standbyClusterIdStr = context.get(ContextKey.CLUSTER_ID);
        Long standbyClusterId = Long.parseLong(standbyClusterIdStr);
        Long primaryClusterId = Long.parseLong(primaryClusterIdStr);
        log.info("begin to check if there has alive observer process on cluster:{}.", primaryClusterId);
        // Rootserver hosts come from the standby cluster, while the identities come from the
        // primary cluster.
        List<Long> hostIdList = getRootServerHostIdList(standbyClusterId);
        List<ServerIdentify> serverIdentifyList = getServerIdentifyList(primaryClusterId);
        // With no rootserver hosts, nothing is checked and the step succeeds.
        hostIdList.forEach(hostId ->
                ClusterOperationUtils.checkNotExistsObServerPortsAlive(hostId, serverIdentifyList));
        log.info("success to check if there has alive observer process on cluster:{}.", primaryClusterId);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Reads STANDBY_CLUSTER_ID, a different key from the CLUSTER_ID used in run.
        Long clusterId = Long.parseLong(context.get(ContextKey.STANDBY_CLUSTER_ID.getValue()));
        ClusterSyncService clusterSyncService = BeanUtils.getBean(ClusterSyncService.class);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // Status is written before the sync, so the sync runs against a cluster already marked
        // RUNNING.
        clusterDaoManager.updateCluster(clusterId, ObClusterStatus.RUNNING);
        clusterSyncService.syncClusterInfo(clusterId);
        return context;
    }

    @Override
    public void cancel() {

    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public int getDefaultTimeout() {
        return TASK_TIMEOUT_SECOND;
    }

    @Override
    public boolean prohibitRollback() {
        // Rollback is prohibited here even though a rollback body exists.
        return true;
    }

    /**
     * Keeps only servers whose getWithRootserver is true and returns their host ids, duplicates
     * included.
     */
    private List<Long> getRootServerHostIdList(Long clusterId) {
        List<Server> serverList = Beans.clusterService().getServerList(clusterId);
        return serverList.stream().filter(Server::getWithRootserver)
                .map(Server::getHostId).collect(Collectors.toList());
    }

    /**
     * Every server of the cluster is mapped, rootserver or not. The server list is fetched again
     * rather than shared with the host-id lookup.
     */
    private List<ServerIdentify> getServerIdentifyList(Long clusterId) {
        List<Server> serverList = Beans.clusterService().getServerList(clusterId);
        return serverList.stream().map(server -> ServerIdentify.builder()
                .hostId(server.getHostId())
                .ip(server.getIp())
                .port(server.getPort())
                .sqlPort(server.getSqlPort())
                .build()).collect(Collectors.toList());
    }
}
