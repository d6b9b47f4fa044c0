/*
 * Marks the current cluster as SWITCHING in two metadbs, first its own and then the leader's, each
 * through a compare-and-set that expects NORMAL. Both run and rollback first require the current
 * cluster's role to be FOLLOWER. rollback works in the reverse order, leader first. It writes to a
 * metadb only when that record still reads SWITCHING, so it handles a run that stopped after its
 * first write.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.enums.OcpClusterRole;
import com.veldevel.ocp.core.mc.enums.OcpClusterStatus;
import com.veldevel.ocp.core.mc.management.OcpClusterOperationManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OcpSwitchoverModifyCurrentStatusFromNormalToSwitchingTask extends AbstractOcpClusterTask
        implements Subtask {
    @Override
    public String getName() {
        return "Modify status of current to SWITCHING";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        OcpCluster currentOcp = getCurrentOcpCluster(c);
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        // Only a FOLLOWER may be switched; the check comes before any write, so a wrong role
        // changes nothing.
        ExceptionUtils.require(OcpClusterRole.FOLLOWER.equals(currentOcp.getRole()),
                ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, currentId, currentOcp,
                OcpClusterRole.FOLLOWER);
        // Arguments are the ID, the new status and the expected status; the write applies only if
        // the record still reads NORMAL.
        boolean success = new OcpClusterOperationManager(currentOcp.getConnectProperties())
                .compareAndSetStatusIgnoreOffline(currentId, OcpClusterStatus.SWITCHING,
                        OcpClusterStatus.NORMAL);
        log.info("Modify status of {} from {} to {}, {}", currentOcp, OcpClusterStatus.NORMAL,
                OcpClusterStatus.SWITCHING, success ? "Success" : "failed");
        // If this throws, the leader's metadb has not been touched yet.
        ExceptionUtils.require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_STATUS_FAILED, currentOcp,
                OcpClusterStatus.SWITCHING, OcpClusterStatus.NORMAL);
        // If this second write fails, the current cluster's own metadb already reads SWITCHING,
        // and rollback reverts it.
        OcpCluster leaderOcp = getLeaderOcpClusterFromLocal(c);
        success = new OcpClusterOperationManager(leaderOcp.getConnectProperties())
                .compareAndSetStatusIgnoreOffline(currentId, OcpClusterStatus.SWITCHING,
                        OcpClusterStatus.NORMAL);
        log.info("Modify status of {} from {} to {}, {}", currentOcp, OcpClusterStatus.NORMAL,
                OcpClusterStatus.SWITCHING, success ? "Success" : "failed");
        ExceptionUtils.require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_STATUS_FAILED, currentOcp,
                OcpClusterStatus.SWITCHING, OcpClusterStatus.NORMAL);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        OcpCluster currentOcp = getCurrentOcpCluster(c);
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        ExceptionUtils.require(OcpClusterRole.FOLLOWER.equals(currentOcp.getRole()),
                ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, currentId, currentOcp,
                OcpClusterRole.FOLLOWER);
        OcpCluster leaderOcp = getLeaderOcpClusterFromLocal(c);
        OcpClusterOperationManager leaderOperator = new OcpClusterOperationManager(
                leaderOcp.getConnectProperties());
        // The leader's copy is read fresh, so the revert is skipped when run never reached the
        // leader step.
        OcpCluster currentInLeader = leaderOperator.getOcpCluster(currentId);
        // 将 leader 元数据库中 current 的状态从 Switching 改回 Normal
        if (OcpClusterStatus.SWITCHING.equals(currentInLeader.getStatus())) {
            boolean success = leaderOperator.compareAndSetStatusIgnoreOffline(currentId,
                    OcpClusterStatus.NORMAL, OcpClusterStatus.SWITCHING);
            log.info("Modify status of {} from {} to {}, {}", currentOcp,
                    OcpClusterStatus.SWITCHING, OcpClusterStatus.NORMAL,
                    success ? "success" : "failed");
            ExceptionUtils.require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_STATUS_FAILED,
                    currentOcp, OcpClusterStatus.NORMAL, OcpClusterStatus.SWITCHING);
        }

        // This test uses the record returned by getCurrentOcpCluster at the top of rollback;
        // NORMAL there means run failed before its first write, so nothing is changed.
        if (OcpClusterStatus.SWITCHING.equals(currentOcp.getStatus())) {
            boolean success = new OcpClusterOperationManager(currentOcp.getConnectProperties())
                    .compareAndSetStatusIgnoreOffline(currentId, OcpClusterStatus.NORMAL,
                            OcpClusterStatus.SWITCHING);
            log.info("Modify status of {} from {} to {}, {}", currentOcp,
                    OcpClusterStatus.SWITCHING, OcpClusterStatus.NORMAL,
                    success ? "success" : "failed");
            ExceptionUtils.require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_STATUS_FAILED,
                    currentOcp, OcpClusterStatus.NORMAL, OcpClusterStatus.SWITCHING);
        }
        return c;
    }

    @Override
    public void cancel() {
    }

}
