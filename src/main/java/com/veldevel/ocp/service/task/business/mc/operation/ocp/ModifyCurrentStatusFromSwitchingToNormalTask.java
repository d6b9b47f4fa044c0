/*
 * Returns the current OCP cluster from SWITCHING to NORMAL once it is the leader, then clears its
 * last replication time in the local status table. The status change is a compare-and-set through
 * the cluster's own connection. The reset is written with `saveAndFlush`, so it reaches the
 * database before the step ends. Rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import static com.veldevel.ocp.core.mc.enums.OcpClusterRole.LEADER;
import static com.veldevel.ocp.core.mc.enums.OcpClusterStatus.NORMAL;
import static com.veldevel.ocp.core.mc.enums.OcpClusterStatus.SWITCHING;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.management.OcpClusterOperationManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.metadb.repo.mc.LocalOcpClusterStatusEntity;
import com.veldevel.ocp.core.metadb.repo.mc.LocalOcpClusterStatusRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ModifyCurrentStatusFromSwitchingToNormalTask extends AbstractOcpClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Modify status of current to NORMAL";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        OcpCluster currentOcp = getCurrentOcpCluster(c);
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        require(currentId.equals(currentOcp.getId()), ErrorCodes.MC_OCP_CLUSTER_CURRENT_ID_NOT_MATCH, currentOcp.getId(), currentId);
        // Unlike the NORMAL to SWITCHING step, this one requires the LEADER role.
        require(currentOcp.getRole().isLeader(), ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, currentId, currentOcp, LEADER);
        // Changes the status from SWITCHING to NORMAL; a false result throws on the next check.
        boolean success = new OcpClusterOperationManager(currentOcp.getConnectProperties())
            .compareAndSetStatusIgnoreOffline(currentId, NORMAL, SWITCHING);
        log.info("Modify status of current ocp cluster {} from SWITCHING TO NORMAL, {}", currentOcp, success ? "success" : "failed");
        require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_STATUS_FAILED, currentOcp, NORMAL, SWITCHING);

        // reset last replication time
        LocalOcpClusterStatusRepository statusRepository = BeanUtils.getBean(LocalOcpClusterStatusRepository.class);
        // A missing local status row throws NotFoundException. By then the status has already been
        // set to NORMAL, and rollback does not revert it.
        LocalOcpClusterStatusEntity statusEntity = statusRepository.findById(currentId)
            .orElseThrow(() -> new NotFoundException(ErrorCodes.MC_OCP_CLUSTER_LOCAL_STATUS_NOT_FOUND, currentId));
        // Setting the time to null clears the stored last replication time for this cluster.
        statusEntity.setLastReplicationTime(null);
        statusRepository.saveAndFlush(statusEntity);

        return c;
    }

    @Override
    public Context rollback(Context c) {
        // The status change and the time reset are both left in place on rollback.
        return c;
    }

    @Override
    public void cancel() {

    }
}
