/*
 * Polls the metadb of every other known cluster, about once a second until the sync timeout, until
 * each one records the former leader from MC_OCP_CLUSTER_LEADER_ID as FOLLOWER. A LEADER entry
 * means the change has not synced yet, so the wait goes on. Any other role, or a missing entry,
 * ends the check with an error. Running out of time raises MC_OCP_CLUSTER_ROLE_SYNC_CHECK_EXPIRED,
 * and rollback has nothing to undo.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import com.veldevel.ocp.core.exception.UnexpectedException;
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

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OcpSwitchoverCheckFormerLeaderRoleSyncTask extends AbstractOcpClusterOperationCheckTask
        implements Subtask {

    @Override
    public String getName() {
        return "Check all followers role sync status";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long leaderId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        OcpCluster leaderOcp = ocpClusterManager.getOcpCluster(leaderId);
        ExceptionUtils.require(leaderOcp != null, ErrorCodes.MC_OCP_CLUSTER_LEADER_NOT_FOUND);
        // Every cluster other than the former leader is checked, and this list is fixed before
        // polling starts.
        List<OcpCluster> allOcpFollowers = ocpClusterManager.getAllOcpClusters().stream()
                .filter(cluster -> !leaderId.equals(cluster.getId())).collect(Collectors.toList());
        log.info("Get ocp cluster from local, allOcpFollowers:{}", allOcpFollowers);
        log.info("Check role of {} in {}, FOLLOWER expected", leaderId, allOcpFollowers);
        // The deadline comes from getSyncTimeoutSec, not from the 300 returned by
        // getDefaultTimeout. For example, a 60 second sync timeout allows at most about 60 polls,
        // because each pass also sleeps one second.
        OffsetDateTime expireTime = OffsetDateTime.now().plusSeconds(getSyncTimeoutSec());
        while (OffsetDateTime.now().isBefore(expireTime)) {
            try {
                if (!allFollowerSyncSuccessful(allOcpFollowers, leaderId)) {
                    log.info("Wait role of {} to be FOLLOWER in other cluster", leaderId);
                    Thread.sleep(1000L);
                    continue;
                }
                return c;
            } catch (InterruptedException e) {
                // An interrupt is logged, kept on the thread and ends the wait as a failure.
                log.error("failed to wait {} seconds", getTimeout());
                Thread.currentThread().interrupt();
                ExceptionUtils.throwException(UnexpectedException.class,
                        ErrorCodes.MC_OCP_CLUSTER_ROLE_SYNC_CHECK_FAILED);
            } catch (Throwable e) {
                // Any other failure, including the UnexpectedException thrown by
                // allFollowerSyncSuccessful for an unexpected role or a missing record, is
                // rethrown as ROLE_SYNC_CHECK_FAILED. The helper's more specific error code
                // therefore does not reach the caller.
                ExceptionUtils.throwException(UnexpectedException.class,
                        ErrorCodes.MC_OCP_CLUSTER_ROLE_SYNC_CHECK_FAILED);
            }
        }
        ExceptionUtils.throwException(UnexpectedException.class,
                ErrorCodes.MC_OCP_CLUSTER_ROLE_SYNC_CHECK_EXPIRED);
        return c;
    }

    /**
     * Returns true only when every listed metadb shows clusterId as FOLLOWER. The first LEADER
     * found returns false at once and leaves later clusters unchecked in this pass. An empty list
     * returns true immediately.
     */
    private boolean allFollowerSyncSuccessful(List<OcpCluster> allOcpFollowers, Long clusterId) {
        log.info("Check follower sync status, {}...", allOcpFollowers);
        for (OcpCluster cluster : allOcpFollowers) {
            OcpClusterOperationManager operationManager = new OcpClusterOperationManager(cluster.getConnectProperties());
            OcpCluster cur = operationManager.getOcpCluster(clusterId);
            ExceptionUtils.require(cur != null, ErrorCodes.MC_OCP_CLUSTER_LEADER_NOT_FOUND);
            if (OcpClusterRole.FOLLOWER.equals(cur.getRole())) {
                continue;
            }
            if (OcpClusterRole.LEADER.equals(cur.getRole())) {
                return false;
            }
            log.error("Role of {} in metadb of {} should be FOLLOWER, actual: {}",
                    clusterId, cluster.getId(), cur.getRole());
            ExceptionUtils.throwException(UnexpectedException.class,
                    ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, clusterId, cluster, cur.getRole());
        }
        return true;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {
    }

}
