/*
 * Switches the former leader's config role from LEADER to FOLLOWER through that cluster's own
 * operation manager, and switches it back on rollback. Both directions first require the former
 * leader's record, looked up locally by MC_OCP_CLUSTER_LEADER_ID, to no longer hold the leader
 * role. This step must therefore run after that record has been demoted.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.enums.OcpClusterRole;
import com.veldevel.ocp.core.mc.management.OcpClusterOperationManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OcpSwitchoverModifyFormerLeaderConfigRoleTask extends AbstractOcpClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Modify config role of former leader to FOLLOWER";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long lastLeaderId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        OcpCluster lastLeader = ocpClusterManager.getOcpCluster(lastLeaderId);
        OcpCluster currentOcp = ocpClusterManager.getCurrentOcpCluster();
        // The check is on the role in the former leader's record, not on its config role;
        // currentOcp is passed only as an error-message argument.
        ExceptionUtils.require(lastLeader.getRole().isNotLeader(), ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE,
                lastLeader, currentOcp, OcpClusterRole.FOLLOWER);
        // The write goes over the former leader's own connection; a false result throws just
        // below.
        boolean success = new OcpClusterOperationManager(lastLeader.getConnectProperties())
                .updateConfigRole(OcpClusterRole.FOLLOWER);
        log.info("Modify config role of ocp cluster {} from LEADER TO FOLLOWER, {}", lastLeader,
                success ? "success" : "failed");
        ExceptionUtils.require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_CONFIG_ROLE_FAILED,
                lastLeader, OcpClusterRole.LEADER);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long lastLeaderId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        OcpCluster lastLeader = ocpClusterManager.getOcpCluster(lastLeaderId);
        OcpCluster currentOcp = ocpClusterManager.getCurrentOcpCluster();
        ExceptionUtils.require(lastLeader.getRole().isNotLeader(), ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE,
                lastLeader, currentOcp, OcpClusterRole.FOLLOWER);
        OcpClusterOperationManager operator = new OcpClusterOperationManager(
                lastLeader.getConnectProperties());
        // LEADER is restored only when the role read through the former leader's operation manager
        // is not already a leader role. Repeating rollback, or running it after a run that never
        // wrote, therefore makes no extra write.
        if (operator.getRole().isNotLeader()) {
            boolean success = operator.updateConfigRole(OcpClusterRole.LEADER);
            log.info("Modify config role of ocp cluster {} from FOLLOWER TO LEADER, {}", lastLeader,
                    success ? "success" : "failed");
            ExceptionUtils.require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_CONFIG_ROLE_FAILED,
                    lastLeader, OcpClusterRole.LEADER);
        }
        return c;
    }

    @Override
    public void cancel() {
    }

}
