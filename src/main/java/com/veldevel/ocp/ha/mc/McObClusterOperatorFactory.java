package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ObOperators;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Operators of clusters that any management instance manages; with this single instance, the
 * clusters of this metadb.
 */
@Component
public class McObClusterOperatorFactory {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    public ObOperator createObOperator(String clusterName, Long obClusterId) {
        Long clusterId = clusterDaoManager.nullSafeGetByNameAndObClusterId(clusterName, obClusterId).getId();
        return userObOperatorFactory.createObOperator(clusterId);
    }

    /**
     * The cluster of the given name and id as the leader instance records it.
     */
    public McObCluster getOcpObClusterInfo(String clusterName, Long obClusterId) {
        McObCluster mcObCluster = OcpMultiClusterOperationManagers.getMcObClusterOperationManagerPreferLeader()
                .getMcObClusterByNameAndObClusterId(clusterName, obClusterId);
        ExceptionUtils.notFound(mcObCluster != null, "ObCluster", clusterName + ":" + obClusterId);
        return mcObCluster;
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
