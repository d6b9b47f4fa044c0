/*
 * Marks the leader OCP cluster as SWITCHING in its own metadb, with a rollback that restores
 * NORMAL. run gets the leader from the cluster manager and requires that its id equal the leader
 * id stored in the task context. It then compares-and-sets from NORMAL to SWITCHING over the
 * leader's own connection properties. rollback looks the cluster up by the context id instead of
 * asking for the leader, so it does not depend on that cluster still being reported as leader. It
 * writes only when the status is SWITCHING.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.enums.OcpClusterStatus;
import com.veldevel.ocp.core.mc.management.OcpClusterOperationManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OcpSwitchoverModifyFormerLeaderStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Modify status of former leader to SWITCHING";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    public Context run(Context context) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        OcpCluster clusterOcp = ocpClusterManager.getLeaderOcpCluster();

        ExceptionUtils.require(clusterOcp != null, ErrorCodes.MC_OCP_CLUSTER_LEADER_NOT_FOUND);

        // The leader must be the one stored in the task context.
        Long leaderId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        // Ensures the switchover acts on the leader recorded in the context; a mismatch reports
        // the actual leader id followed by the expected one.
        ExceptionUtils.require(leaderId.equals(clusterOcp.getId()),
                ErrorCodes.MC_OCP_CLUSTER_LEADER_ID_NOT_MATCH,
                new Object[] {clusterOcp.getId(), leaderId});

        OcpClusterOperationManager operationManager = new OcpClusterOperationManager(
                clusterOcp.getConnectProperties());
        // Applies only when the stored status is NORMAL; a leader already SWITCHING, or in any
        // other state, makes this return false and the task fail, so run cannot succeed twice on
        // the same leader without a reset in between.
        boolean success = operationManager.compareAndSetStatusIgnoreOffline(
                clusterOcp.getId(), OcpClusterStatus.SWITCHING, OcpClusterStatus.NORMAL);
        log.info("Modify status of {}  from {} to {}, {}",
                clusterOcp, OcpClusterStatus.NORMAL, OcpClusterStatus.SWITCHING,
                success ? "success" : "failed");
        ExceptionUtils.require(success,
                ErrorCodes.MC_OCP_CLUSTER_MODIFY_STATUS_FAILED,
                new Object[] {clusterOcp, OcpClusterStatus.SWITCHING, OcpClusterStatus.NORMAL});
        return context;
    }

    @Override
    public Context rollback(Context context) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);

        Long leaderId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        OcpCluster clusterOcp = ocpClusterManager.getOcpCluster(leaderId);
        ExceptionUtils.require(clusterOcp != null, ErrorCodes.MC_OCP_CLUSTER_LEADER_NOT_FOUND);

        // Skips the write when the status is not SWITCHING, so rolling back after run failed early
        // is a no-op; otherwise the compare-and-set expects SWITCHING and restores NORMAL.
        if (OcpClusterStatus.SWITCHING.equals(clusterOcp.getStatus())) {
            OcpClusterOperationManager operator = new OcpClusterOperationManager(
                    clusterOcp.getConnectProperties());
            boolean success = operator.compareAndSetStatusIgnoreOffline(
                    clusterOcp.getId(), OcpClusterStatus.NORMAL, OcpClusterStatus.SWITCHING);
            log.info("Modify status of {}  from {} to {}, {}",
                    clusterOcp, OcpClusterStatus.SWITCHING, OcpClusterStatus.NORMAL,
                    success ? "success" : "failed");
            ExceptionUtils.require(success,
                    ErrorCodes.MC_OCP_CLUSTER_MODIFY_STATUS_FAILED,
                    new Object[] {clusterOcp, OcpClusterStatus.NORMAL, OcpClusterStatus.SWITCHING});
        }
        return context;
    }

    @Override
    public void cancel() {
    }
}
