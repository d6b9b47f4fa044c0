/*
 * Sets the current cluster's config role to LEADER once its record already shows role LEADER. The
 * write goes through an OcpClusterOperationManager built from that cluster's own connection
 * properties. run fails if the record is not LEADER or the update reports failure. rollback checks
 * the same precondition, then reads the live config role and sets it to FOLLOWER only when it is a
 * leader.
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
public class OcpSwitchoverModifyCandidateConfigRoleTask extends AbstractOcpClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Modify config role of candidate to LEADER ";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        OcpCluster currentOcp = getCurrentOcpCluster(context);
        Long currentId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        // The record's role must already be LEADER, so this task runs only after the
        // compare-and-set in OcpSwitchoverModifyCandidateRoleTask has produced that role.
        ExceptionUtils.require(OcpClusterRole.LEADER.equals(currentOcp.getRole()),
                ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, currentId, currentOcp, OcpClusterRole.CANDIDATE);

        boolean success = new OcpClusterOperationManager(currentOcp.getConnectProperties())
                .updateConfigRole(OcpClusterRole.LEADER);
        log.info("Modify config role of current ocp cluster {} from FOLLOWER TO LEADER, {}",
                currentOcp, (success ? "success" : "failed"));
        ExceptionUtils.require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_CONFIG_ROLE_FAILED,
                currentId, OcpClusterRole.LEADER);
        return context;
    }

    @Override
    public Context rollback(Context context) {

        OcpCluster currentOcp = getCurrentOcpCluster(context);
        Long currentId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        ExceptionUtils.require(OcpClusterRole.LEADER.equals(currentOcp.getRole()),
                ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, currentId, currentOcp, OcpClusterRole.CANDIDATE);
        OcpClusterOperationManager operator = new OcpClusterOperationManager(currentOcp.getConnectProperties());

        // Decided by the config role read back from the cluster, not by the record, so a config
        // update that never happened is not reversed.
        if (operator.getRole().isLeader()) {
            boolean success = operator.updateConfigRole(OcpClusterRole.FOLLOWER);
            log.info("Modify config role of current ocp cluster {} from LEADER TO CANDIDATE, {}",
                    currentOcp, (success ? "success" : "failed"));
            ExceptionUtils.require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_CONFIG_ROLE_FAILED,
                    currentId, OcpClusterRole.FOLLOWER);
        }
        return context;
    }

    @Override
    public void cancel() {

    }

}
