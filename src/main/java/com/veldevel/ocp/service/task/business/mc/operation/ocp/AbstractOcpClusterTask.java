/*
 * Gives OCP cluster tasks checked access to this node's current and leader OCP clusters. Each
 * getter loads the cluster from OcpClusterManager, requires that it exists, and requires that its
 * id equals the id stored in the task context. This guards a flow against running on a cluster
 * other than the one it was planned for.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import static com.veldevel.ocp.core.util.ExceptionUtils.require;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;

public class AbstractOcpClusterTask {

    /**
     * The context stores the id as a string. Long.valueOf throws NumberFormatException if the
     * entry is missing or not numeric, before the id comparison is reached.
     */
    protected OcpCluster getCurrentOcpCluster(Context c) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        OcpCluster currentOcp = ocpClusterManager.getCurrentOcpCluster();
        require(currentOcp != null, ErrorCodes.MC_OCP_CLUSTER_CURRENT_NOT_FOUND);
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        require(currentId.equals(currentOcp.getId()), ErrorCodes.MC_OCP_CLUSTER_CURRENT_ID_NOT_MATCH, currentOcp.getId(), currentId);
        return currentOcp;
    }

    /**
     * Same checks as for the current cluster, but against MC_OCP_CLUSTER_LEADER_ID and the leader
     * that the local manager reports. It reuses the same two error codes.
     */
    protected OcpCluster getLeaderOcpClusterFromLocal(Context c) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        OcpCluster leaderOcp = ocpClusterManager.getLeaderOcpCluster();
        require(leaderOcp != null, ErrorCodes.MC_OCP_CLUSTER_CURRENT_NOT_FOUND);
        Long leaderId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        require(leaderId.equals(leaderOcp.getId()), ErrorCodes.MC_OCP_CLUSTER_CURRENT_ID_NOT_MATCH, leaderOcp.getId(), leaderId);
        return leaderOcp;
    }
}
