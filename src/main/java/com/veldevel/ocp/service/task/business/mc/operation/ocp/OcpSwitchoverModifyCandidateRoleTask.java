/*
 * Promotes the current cluster from CANDIDATE to LEADER in its metadb record with a
 * compare-and-set that keeps the status SWITCHING. Judging by the log text, the first role and
 * status pair passed to compareAndSetRoleAndStatusIgnoreOffline is the new value and the second is
 * the expected one. run requires the record to be CANDIDATE first. rollback swaps the pairs to
 * undo the change, but only when the record shows LEADER and SWITCHING.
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
public class OcpSwitchoverModifyCandidateRoleTask extends AbstractOcpClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Set role of Candidate to LEADER";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        OcpCluster currentOcp = getCurrentOcpCluster(context);

        Long currentId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        // Checked against the loaded record before any write, so a cluster that is not CANDIDATE
        // fails without touching its metadb.
        ExceptionUtils.require(OcpClusterRole.CANDIDATE.equals(currentOcp.getRole()),
                ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, currentId, currentOcp, OcpClusterRole.CANDIDATE);

        // The write is conditional on the stored CANDIDATE and SWITCHING pair. A false result
        // fails the task, with both the expected and the new pair in the error.
        boolean success = new OcpClusterOperationManager(currentOcp.getConnectProperties())
                .compareAndSetRoleAndStatusIgnoreOffline(currentId,
                        OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING,
                        OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING);
        log.info("Modify role of current ocp cluster {} from CANDIDATE TO LEADER, {}",
                currentOcp, (success ? "success" : "failed"));
        ExceptionUtils.require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_ROLE_FAILED,
                currentId, currentOcp, OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING,
                OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        OcpCluster currentOcp = getCurrentOcpCluster(context);
        Long currentId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        OcpClusterOperationManager operator = new OcpClusterOperationManager(currentOcp.getConnectProperties());

        // Both role and status must match, so a record at LEADER with any status other than
        // SWITCHING, or one still at CANDIDATE, is left untouched.
        if (OcpClusterRole.LEADER.equals(currentOcp.getRole()) && OcpClusterStatus.SWITCHING.equals(
                currentOcp.getStatus())) {
            boolean success = operator.compareAndSetRoleAndStatusIgnoreOffline(currentId,
                    OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING,
                    OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING);
            log.info("Modify role of current ocp cluster {} from LEADER TO CANDIDATE, {}",
                    currentOcp, (success ? "success" : "failed"));
            ExceptionUtils.require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_ROLE_FAILED,
                    currentId, currentOcp, OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING,
                    OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING);
        }
        return context;
    }

    @Override
    public void cancel() {

    }

}
