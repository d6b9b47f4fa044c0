/*
 * Returns the former leader's status from SWITCHING to NORMAL in the metadb of the current OCP
 * cluster, and its rollback reverses that write. Both run and rollback read the former leader id
 * and the expected current id from the shared task context. They then check that the cluster the
 * manager reports as current has that expected id. Only then do they compare-and-set through an
 * operation manager built from the current cluster's connection properties. A failed check, or a
 * compare-and-set that does not apply, raises the matching error code instead of returning.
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
public class OcpSwitchoverModifyFormerLeaderStatusBackTask implements Subtask {

    @Override
    public String getName() {
        return "Modify status of former leader back to NORMAL";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);

        // Get origin leader id to modify
        Long lastLeaderId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));

        // Get the current leader, whose metadb holds the former leader's status.
        OcpCluster leaderOcp = ocpClusterManager.getCurrentOcpCluster();
        // Fails with LEADER_NOT_FOUND before the id comparison, which would otherwise dereference
        // a null cluster.
        ExceptionUtils.require(leaderOcp != null, ErrorCodes.MC_OCP_CLUSTER_LEADER_NOT_FOUND);
        // The current leader must be the one stored in the task context.
        Long currentLeaderId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        // Guards against writing into the wrong metadb: if the context says 3 but the manager
        // reports 5, the task fails with both ids rather than changing records held by cluster 5.
        ExceptionUtils.require(currentLeaderId.equals(leaderOcp.getId()),
                ErrorCodes.MC_OCP_CLUSTER_LEADER_ID_NOT_MATCH,
                new Object[] {leaderOcp.getId(), currentLeaderId});

        OcpClusterOperationManager operationManager = new OcpClusterOperationManager(leaderOcp.getConnectProperties());
        // The target status comes before the expected one, as the log line below confirms: the row
        // for lastLeaderId becomes NORMAL only if it currently reads SWITCHING, and any other
        // stored status yields false.
        boolean success = operationManager.compareAndSetStatusIgnoreOffline(
                lastLeaderId, OcpClusterStatus.NORMAL, OcpClusterStatus.SWITCHING);
        log.info("Modify status of {} in metadb of {} from {} to {}, {}",
                lastLeaderId, leaderOcp, OcpClusterStatus.SWITCHING, OcpClusterStatus.NORMAL,
                success ? "success" : "failed");
        ExceptionUtils.require(success,
                ErrorCodes.MC_OCP_CLUSTER_MODIFY_STATUS_FAILED,
                new Object[] {lastLeaderId, OcpClusterStatus.NORMAL, OcpClusterStatus.SWITCHING});
        return context;
    }

    @Override
    public Context rollback(Context context) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        // Get origin leader id
        Long lastLeaderId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));

        // Get the current leader, whose metadb holds the former leader's status.
        OcpCluster leaderOcp = ocpClusterManager.getCurrentOcpCluster();
        ExceptionUtils.require(leaderOcp != null, ErrorCodes.MC_OCP_CLUSTER_LEADER_NOT_FOUND);
        // The current leader must be the one stored in the task context.
        Long currentLeaderId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        ExceptionUtils.require(currentLeaderId.equals(leaderOcp.getId()),
                ErrorCodes.MC_OCP_CLUSTER_LEADER_ID_NOT_MATCH,
                new Object[] {leaderOcp.getId(), currentLeaderId});

        // Set the former leader's status back to SWITCHING
        OcpClusterOperationManager operationManager = new OcpClusterOperationManager(leaderOcp.getConnectProperties());
        // The guard reads the former leader through the cluster manager, but the compare-and-set
        // below still expects NORMAL, so a status change between the read and the write makes the
        // call return false and the require fail.
        OcpCluster lastLeaderOcp = ocpClusterManager.getOcpCluster(lastLeaderId);
        // Only revert if the former leader has already been set to NORMAL.
        if (OcpClusterStatus.NORMAL.equals(lastLeaderOcp.getStatus())) {
            boolean success = operationManager.compareAndSetStatusIgnoreOffline(
                    lastLeaderId, OcpClusterStatus.SWITCHING, OcpClusterStatus.NORMAL);
            log.info("Modify status of {} in metadb of {} from {} to {}, {}",
                    lastLeaderId, leaderOcp, OcpClusterStatus.NORMAL, OcpClusterStatus.SWITCHING,
                    success ? "success" : "failed");
            ExceptionUtils.require(success,
                    ErrorCodes.MC_OCP_CLUSTER_MODIFY_STATUS_FAILED,
                    new Object[] {lastLeaderId, OcpClusterStatus.SWITCHING, OcpClusterStatus.NORMAL});
        }
        // When the former leader is not NORMAL, for example because run failed before its write,
        // rollback changes nothing and returns the context as given.
        return context;
    }

    @Override
    public void cancel() {
    }
}
