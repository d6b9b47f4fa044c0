/*
 * Switches the current cluster's config role to LEADER through an operation manager built from its
 * own connect properties, and switches it back to FOLLOWER on rollback. Both run and rollback
 * first load the current cluster through getCurrentOcpCluster and the MC_OCP_CLUSTER_CURRENT_ID
 * context key, and both require the stored record to already carry a leader role. A failed update
 * ends the step with MC_OCP_CLUSTER_MODIFY_CONFIG_ROLE_FAILED.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.enums.OcpClusterRole;
import com.veldevel.ocp.core.mc.management.OcpClusterOperationManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OcpFailoverModifyCandidateConfigRoleTask extends AbstractOcpClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Modify config role of candidate to LEADER ";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        OcpCluster currentOcp = getCurrentOcpCluster(c);
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        ExceptionUtils.require(currentOcp.getRole().isLeader(),
                ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, currentId, currentOcp, OcpClusterRole.LEADER);

        // The boolean result is logged before the require below enforces it, so the outcome is
        // recorded even when the task then aborts.
        boolean success = new OcpClusterOperationManager(currentOcp.getConnectProperties())
                .updateConfigRole(OcpClusterRole.LEADER);

        log.info("Modify config role of current ocp cluster {} from FOLLOWER TO LEADER, {}", currentOcp,
                success ? "success" : "failed");
        ExceptionUtils.require(success,
                ErrorCodes.MC_OCP_CLUSTER_MODIFY_CONFIG_ROLE_FAILED, currentId, OcpClusterRole.LEADER);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        OcpCluster currentOcp = getCurrentOcpCluster(c);
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        ExceptionUtils.require(currentOcp.getRole().isLeader(),
                ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, currentId, currentOcp, OcpClusterRole.LEADER);

        OcpClusterOperationManager operator = new OcpClusterOperationManager(currentOcp.getConnectProperties());
        // Rollback checks the role reported by the operator, not the stored record, and demotes
        // only while that still reports a leader, so a repeated rollback after a successful
        // demotion does nothing.
        if (operator.getRole().isLeader()) {
            boolean success = operator.updateConfigRole(OcpClusterRole.FOLLOWER);
            log.info("Modify config role of current ocp cluster {} from LEADER TO CANDIDATE, {}", currentOcp,
                    success ? "success" : "failed");
            ExceptionUtils.require(success,
                    ErrorCodes.MC_OCP_CLUSTER_MODIFY_CONFIG_ROLE_FAILED, currentId, OcpClusterRole.FOLLOWER);
        }
        return c;
    }

    @Override
    public void cancel() {
    }

}
