/*
 * Moves the current OCP cluster from NORMAL to SWITCHING, and back on rollback. The cluster must
 * be a FOLLOWER. The change is a compare-and-set on the cluster's own connection, so it succeeds
 * only if the status still matches the expected one. A failed set throws, which fails the step
 * instead of leaving the status unknown.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import static com.veldevel.ocp.core.mc.enums.OcpClusterRole.FOLLOWER;
import static com.veldevel.ocp.core.mc.enums.OcpClusterStatus.NORMAL;
import static com.veldevel.ocp.core.mc.enums.OcpClusterStatus.SWITCHING;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.management.OcpClusterOperationManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ModifyCurrentStatusFromNormalToSwitchingTask extends AbstractOcpClusterTask implements Subtask {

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
        // getCurrentOcpCluster already throws unless the cluster exists and its id matches
        // MC_OCP_CLUSTER_CURRENT_ID.
        OcpCluster currentOcp = getCurrentOcpCluster(c);
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        // Only a follower may enter SWITCHING in this step; the leader path uses the opposite
        // task.
        require(FOLLOWER.equals(currentOcp.getRole()), ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, currentId, currentOcp.getId(), FOLLOWER);
        // The log below treats the second argument as the new status and the third as the expected
        // old one, so this requests NORMAL to SWITCHING.
        boolean success = new OcpClusterOperationManager(currentOcp.getConnectProperties())
            .compareAndSetStatusIgnoreOffline(currentId, SWITCHING, NORMAL);
        log.info("Modify status of {} from {} to {}, {}", currentOcp, NORMAL, SWITCHING, success ? "Success" : "failed");
        // A false result, such as a status that is already not NORMAL, becomes an error carrying
        // the cluster id and both statuses.
        require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_STATUS_FAILED, currentOcp.getId(), SWITCHING, NORMAL);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        OcpCluster currentOcp = getCurrentOcpCluster(c);
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        require(FOLLOWER.equals(currentOcp.getRole()), ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, currentId, currentOcp, FOLLOWER);
        // Rollback acts only when the loaded status is SWITCHING. If `run` never changed it,
        // rollback leaves the cluster alone and still succeeds.
        if (SWITCHING.equals(currentOcp.getStatus())) {
            boolean success = new OcpClusterOperationManager(currentOcp.getConnectProperties())
                .compareAndSetStatusIgnoreOffline(currentId, NORMAL, SWITCHING);
            log.info("Modify status of {} from {} to {}, {}", currentOcp, SWITCHING, NORMAL, success ? "success" : "failed");
            require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_STATUS_FAILED, currentOcp, NORMAL, SWITCHING);
        }
        return c;
    }

    @Override
    public void cancel() {

    }
}
