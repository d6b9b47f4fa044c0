/*
 * Pushes the proxyro password of an ob cluster's sys tenant to every server of one obproxy
 * cluster. Subclasses supply the ob cluster name and a key holding the obproxy cluster's ocp
 * cluster id and obproxy cluster id. run looks up the obproxy cluster through the manager of that
 * ocp cluster and the primary ob cluster through the leader's manager. It stops early when the
 * obproxy cluster has no minimum version or one below 4.0.0. Otherwise it fetches the password
 * from the IAM manager of the ob cluster's own ocp cluster and updates each server in turn.
 * rollback and cancel leave everything unchanged.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.core.mc.operation.IamOperationManager;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.ObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObproxyClusterKey;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.ha.mc.McOdpPasswordOperatorFactory;
import com.veldevel.ocp.obproxyops.OdpPasswordOperator;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class McAbstractSetOdpProxyroPasswdTask implements Subtask {

    /**
     * Name of the ob cluster whose primary instance supplies the password.
     */
    public abstract String getClusterName(Context context);

    /**
     * Key naming the obproxy cluster and the ocp cluster that manages it.
     */
    public abstract McObproxyClusterKey getMcObProxyClusterKey(Context context);

    public String getName() {
        return "Set ob proxyro password to obproxy";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        McObproxyClusterKey obProxyClusterKey = getMcObProxyClusterKey(context);
        ObProxyClusterOperationManager obProxyClusterOperationManager =
                OcpMultiClusterOperationManagers.getObProxyClusterOperationManager(obProxyClusterKey.getOcpClusterId());
        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        String clusterName = getClusterName(context);
        McObCluster cluster = mcObClusterOperationManager.getPrimaryMcObClusterByName(clusterName);
        ObproxyClusterEntity obproxyCluster = obProxyClusterOperationManager.getObProxyClusterByObProxyClusterId(
                obProxyClusterKey.getObproxyClusterId());
        String minObProxyVersion = obproxyCluster.getMinVersion();
        // A null minimum version is treated as an obproxy cluster with no servers, so nothing is
        // set.
        if (minObProxyVersion == null) {
            log.info("Obproxy cluster {} is empty, just skip to set proxyro password of ob {}",
                    obproxyCluster.getName(), cluster.getObClusterName());
            return context;
        }
        // The cluster's minimum version decides: a minimum of 3.2.3, even with other servers at
        // 4.1.0, makes the whole cluster skip.
        if (ObSdkUtils.versionBefore(minObProxyVersion, "4.0.0")) {
            log.info("Obproxy cluster {} has obproxy server before version 4.0.0, not support ob level password",
                    cluster.getObClusterName());
            return context;
        }
        // If IAM holds no password, null is passed on to the servers unchanged.
        String proxyroPassword = getProxyroPassword(cluster);
        setObProxyroPasswdToObProxy(cluster, obProxyClusterKey.getOcpClusterId(), obproxyCluster, proxyroPassword);
        return context;
    }

    private void setObProxyroPasswdToObProxy(McObCluster cluster, Long ocpClusterId,
            ObproxyClusterEntity obproxyCluster, String proxyroPassword) {
        log.info("Set proxyro password of ob cluster {} to obproxy cluster:{}", cluster.getObClusterName(),
                obproxyCluster.getName());

        Set<ObproxyServerEntity> servers = obproxyCluster.getServers();
        McOdpPasswordOperatorFactory operatorFactory = Beans.mcOdpPasswordOperatorFactory();
        // Servers are updated one after another, so an exception from any operator stops the loop
        // with earlier servers already changed. rollback does not revert those servers.
        for (ObproxyServerEntity server : servers) {
            log.info("Set proxyro password to obproxy {}", server.getIp());
            // A new operator is built for each server from the obproxy cluster's ocp cluster id.
            OdpPasswordOperator operator = operatorFactory.createOperator(ocpClusterId, server);
            operator.updateProxyroPassword(cluster.getObClusterName(), proxyroPassword);
            log.info("Success to set proxyro password to obproxy {}", server.getIp());
        }
        log.info("Success to set proxyro password of ob cluster {} to obproxy cluster:{}", cluster.getObClusterName(),
                obproxyCluster.getName());
    }

    private String getProxyroPassword(McObCluster cluster) {
        // Uses the ob cluster's own ocp cluster, which can differ from the ocp cluster that
        // manages the obproxy cluster.
        IamOperationManager iamOperationManager =
                OcpMultiClusterOperationManagers.getIamOperationManager(cluster.getOcpClusterId());
        // Looks up the password of the proxyro user in the sys tenant of the named ob cluster.
        return iamOperationManager
                .acquireTenantPassword(cluster.getObClusterName(), "sys", "proxyro").orElse(null);
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {

    }
}
