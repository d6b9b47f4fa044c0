/*
 * Promotes the current cluster's record from CANDIDATE to LEADER in its own metadb while keeping
 * status SWITCHING, and demotes it back on rollback. Both directions use a compare-and-set keyed
 * by MC_OCP_CLUSTER_CURRENT_ID. The new role and status pair is written only if the stored pair
 * still matches the expected one, so a repeated or stale call fails instead of overwriting a
 * different state.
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
public class OcpFailoverModifyCandidateRoleTask extends AbstractOcpClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Set role of Candidate to LEADER";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        OcpCluster currentOcp = getCurrentOcpCluster(c);
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        // Precondition: the stored role must be exactly CANDIDATE. Any other role, including
        // LEADER left by an earlier successful run, stops the task here.
        ExceptionUtils.require(OcpClusterRole.CANDIDATE.equals(currentOcp.getRole()),
                ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, currentId, currentOcp, OcpClusterRole.CANDIDATE);
        // The arguments are id, target role, target status, expected role and expected status, so
        // LEADER/SWITCHING is written only over CANDIDATE/SWITCHING.
        boolean success = new OcpClusterOperationManager(currentOcp.getConnectProperties())
                .compareAndSetRoleAndStatusIgnoreOffline(currentId, OcpClusterRole.LEADER,
                        OcpClusterStatus.SWITCHING, OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING);
        log.info("Modify role of current ocp cluster {} from CANDIDATE TO LEADER, {}", currentOcp,
                success ? "success" : "failed");
        ExceptionUtils.require(success,
                ErrorCodes.MC_OCP_CLUSTER_MODIFY_ROLE_FAILED, currentId, currentOcp,
                OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING, OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        OcpCluster currentOcp = getCurrentOcpCluster(c);
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));

        OcpClusterOperationManager operator = new OcpClusterOperationManager(currentOcp.getConnectProperties());
        // Rollback requires no role up front. It acts only when the record read through
        // getCurrentOcpCluster is LEADER with status SWITCHING, which is the state run leaves
        // behind, and it does nothing otherwise.
        if (OcpClusterRole.LEADER.equals(currentOcp.getRole())
                && OcpClusterStatus.SWITCHING.equals(currentOcp.getStatus())) {
            boolean success = operator.compareAndSetRoleAndStatusIgnoreOffline(currentId,
                    OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING, OcpClusterRole.LEADER,
                    OcpClusterStatus.SWITCHING);
            log.info("Modify role of current ocp cluster {} from LEADER TO CANDIDATE, {}", currentOcp,
                    success ? "success" : "failed");
            ExceptionUtils.require(success,
                    ErrorCodes.MC_OCP_CLUSTER_MODIFY_ROLE_FAILED,
                    currentId, currentOcp, OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING,
                    OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING);
        }
        return c;
    }

    @Override
    public void cancel() {
    }

}
