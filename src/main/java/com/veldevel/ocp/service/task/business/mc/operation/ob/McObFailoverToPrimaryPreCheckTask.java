/*
 * Runs a pre-check before a failover promotes the standby cluster, and only raises an error if the
 * helper check fails. It resolves the current primary's record through the leader manager, then
 * reaches that record's OCP cluster. If that OCP cluster is unreachable the check is skipped.
 * Otherwise it builds identities for the primary's observers. Each rootserver host of the standby
 * cluster is checked against those identities through ClusterOperationUtils.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.ObServerOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObServer;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.model.ServerIdentify;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McObFailoverToPrimaryPreCheckTask implements Subtask {

    @Override
    public String getName() {
        return "Mc ob failover to primary pre-check";
    }

    @Override
    public int getDefaultTimeout() {
        // Five minutes, expressed as 300 seconds.
        return 5 * 60;
    }

    @Override
    public Context run(Context ctx) {
        String clusterName = ctx.get(ContextKey.CLUSTER_NAME);
        // The standby id comes from CLUSTER_ID, while the primary id comes from
        // PRIMARY_OB_CLUSTER_ID. Long.parseLong throws NumberFormatException if either key is
        // missing or not numeric.
        Long standByClusterId = Long.parseLong(ctx.get(ContextKey.CLUSTER_ID));
        Long primaryObClusterId = Long.parseLong(ctx.get(ContextKey.PRIMARY_OB_CLUSTER_ID));
        McObClusterOperationManager obClusterOperationManager =
            OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        McObCluster mcObCluster =
            obClusterOperationManager.getMcObClusterByNameAndObClusterId(clusterName, primaryObClusterId);
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        // The primary's record is used only to find which OCP cluster manages it.
        OcpCluster ocpCluster = ocpClusterManager.getOcpCluster(mcObCluster.getOcpClusterId());
        if (!ocpCluster.connectable()) {
            // in case the remote ocp cluster is offline or can't be connected
            log.warn("remote ocp cluster {}:{} is not connectable! skip failover pre-check.",
                ocpCluster.getName(), ocpCluster.getId());
            // Returning the unchanged context lets the failover continue without any port check.
            return ctx;
        }
        ObServerOperationManager obServerOperationManager =
            OcpMultiClusterOperationManagers.getObServerOperationManager(ocpCluster);
        // The observer list is read from the primary's own OCP cluster, so it reflects that side's
        // registration.
        List<McObServer> mcObServers = obServerOperationManager.getObServersByClusterNameAndObClusterId(
            clusterName, primaryObClusterId);
        // Only host id, ip, port and SQL port are copied into each identity.
        List<ServerIdentify> identifies = mcObServers.stream()
            .map(mcObServer -> ServerIdentify.builder()
                .hostId(mcObServer.getHostId())
                .ip(mcObServer.getIp())
                .port(mcObServer.getPort())
                .sqlPort(mcObServer.getSqlPort())
                .build())
            .collect(Collectors.toList());
        List<Server> serverList = Beans.clusterService().getServerList(standByClusterId);
        // Servers without the rootserver flag are skipped, and each remaining host receives the
        // full identity list. An empty standby server list performs no check at all.
        serverList.stream()
            .filter(Server::getWithRootserver)
            .forEach(server -> ClusterOperationUtils.checkNotExistsObServerPortsAlive(
                server.getHostId(), identifies));
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}

}
