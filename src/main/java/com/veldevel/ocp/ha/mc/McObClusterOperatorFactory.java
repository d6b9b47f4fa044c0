package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ObOperators;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Operators on a database cluster named as all management instances know it (name and cluster id),
 * connected through the instance that manages it; here always this server.
 */
@Component
@RequiredArgsConstructor
public class McObClusterOperatorFactory {

    private final SystemObOperatorFactory systemObOperatorFactory;

    public ObOperator createObOperator(String clusterName, Long obClusterId) {
        McObCluster cluster = getOcpObClusterInfo(clusterName, obClusterId);
        return systemObOperatorFactory.createObOperator(cluster.getOcpObClusterId());
    }

    /**
     * The cluster as the leader records it; fails when it is not recorded.
     */
    public McObCluster getOcpObClusterInfo(String clusterName, Long obClusterId) {
        McObClusterOperationManager manager = OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        McObCluster cluster = manager.getMcObClusterByNameAndObClusterId(clusterName, obClusterId);
        ExceptionUtils.notFound(cluster != null, ErrorCodes.OB_CLUSTER_NAME_ID_NOT_FOUND, clusterName, obClusterId);
        return cluster;
    }

    /**
     * An operator on the primary cluster of that name.
     */
    public ObOperator createObOperator(String clusterName) {
        McObCluster cluster = OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager()
                .getPrimaryMcObClusterByName(clusterName);
        ExceptionUtils.notFound(cluster != null, "primary ob cluster", clusterName);
        return systemObOperatorFactory.createObOperator(cluster.getOcpObClusterId());
    }

    /**
     * Connects to the sys tenant of a cluster through the first of the given servers, with the
     * credentials the caller gives.
     */
    public ObOperator createObOperator(String clusterName, List<ObServerAddr> serverAddrList, String username,
            String password) {
        ObServerAddr first = serverAddrList.get(0);
        ConnectProperties connectProperties = ConnectProperties.builder()
                .connectionMode(ConnectionMode.DIRECT)
                .address(first.getAddress())
                .port(first.getPort())
                .obsAddrList(serverAddrList)
                .clusterName(clusterName)
                .tenantName("sys")
                .username(username)
                .password(password)
                .build();
        try {
            return ObOperators.newObOperator(connectProperties);
        } catch (ConnectorInitFailedException e) {
            throw new UnexpectedException(ErrorCodes.OB_CLUSTER_CONNECT_FAILED, clusterName, username);
        }
    }
}
