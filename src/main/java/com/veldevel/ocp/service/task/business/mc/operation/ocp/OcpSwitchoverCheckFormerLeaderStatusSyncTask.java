/*
 * During a switchover, confirms that the metadb of every other OCP cluster already records the
 * former leader with status SWITCHING. run first requires the locally known leader to match the
 * leader id in the context. It treats every other locally known cluster as a follower and polls
 * each one's metadb about once a second through allFollowerSyncStatusSuccessful. It returns when
 * all report SWITCHING, fails at once on an unexpected status, and fails with an expiry error
 * after getSyncTimeoutSec seconds.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import com.veldevel.ocp.core.exception.UnexpectedException;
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

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OcpSwitchoverCheckFormerLeaderStatusSyncTask extends AbstractOcpClusterOperationCheckTask
        implements Subtask {

    @Override
    public String getName() {
        return "Check all followers status sync status";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        OcpCluster leaderOcp = ocpClusterManager.getLeaderOcpCluster();
        ExceptionUtils.require(leaderOcp != null, ErrorCodes.MC_OCP_CLUSTER_LEADER_NOT_FOUND);

        Long leaderId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        // A mismatch between the context's leader id and the local leader stops the task before
        // any follower is contacted.
        ExceptionUtils.require(leaderId.equals(leaderOcp.getId()),
                ErrorCodes.MC_OCP_CLUSTER_LEADER_ID_NOT_MATCH,
                leaderOcp.getId(), leaderId);
        // Followers are all locally known clusters except the leader. With a single cluster the
        // list is empty, so the first poll succeeds at once.
        List<OcpCluster> allOcpFollowers =
                ocpClusterManager.getAllOcpClusters().stream().filter(cluster -> !leaderId.equals(
                        cluster.getId())).collect(Collectors.toList());
        log.info("Get ocp cluster from local, allOcpFollowers:{}", allOcpFollowers);
        log.info("Check status of {} in {}, SWITCHING expected", leaderId, allOcpFollowers);

        // The deadline is fixed once. Each round costs the follower queries plus a 1 s sleep, so a
        // 60-second sync timeout allows at most about 60 rounds.
        OffsetDateTime expireTime = OffsetDateTime.now().plusSeconds(this.getSyncTimeoutSec());
        while (OffsetDateTime.now().isBefore(expireTime)) {
            try {
                if (!allFollowerSyncStatusSuccessful(allOcpFollowers, leaderId)) {
                    log.info("Wait status of {} to be SWITCHING in other cluster", leaderId);
                    Thread.sleep(1000);
                } else {
                    return context;
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag before failing, so callers can still see that the
                // thread was interrupted.
                log.error("failed to wait {} seconds", this.getTimeout());
                Thread.currentThread().interrupt();
                ExceptionUtils.throwException(UnexpectedException.class,
                        ErrorCodes.MC_OCP_CLUSTER_ROLE_SYNC_CHECK_FAILED);
            } catch (Exception e) {
                // Any other Exception from a round, such as a failed metadb query, is reported as
                // ROLE_SYNC_CHECK_FAILED.
                ExceptionUtils.throwException(UnexpectedException.class,
                        ErrorCodes.MC_OCP_CLUSTER_ROLE_SYNC_CHECK_FAILED);
            }
        }
        // Reached only after the deadline passes without every follower reporting SWITCHING.
        ExceptionUtils.throwException(UnexpectedException.class, ErrorCodes.MC_OCP_CLUSTER_ROLE_SYNC_CHECK_EXPIRED);
        return context;
    }

    /**
     * Builds a new OcpClusterOperationManager per follower on every round and reads clusterId's
     * record from that follower's metadb. SWITCHING moves on to the next follower. NORMAL means
     * the change has not reached that follower yet, so the round returns false. Any other status
     * throws MC_OCP_CLUSTER_UNEXPECTED_STATUS, and a missing record throws as leader not found.
     */
    private boolean allFollowerSyncStatusSuccessful(List<OcpCluster> allOcpFollowers,
            Long clusterId) {
        log.info("Check follower sync status, {}...", allOcpFollowers);
        for (OcpCluster cluster : allOcpFollowers) {
            OcpClusterOperationManager operationManager =
                    new OcpClusterOperationManager(cluster.getConnectProperties());
            OcpCluster cur = operationManager.getOcpCluster(clusterId);
            ExceptionUtils.require(cur != null, ErrorCodes.MC_OCP_CLUSTER_LEADER_NOT_FOUND);

            if (OcpClusterStatus.SWITCHING.equals(cur.getStatus())) {
                continue;
            }
            if (OcpClusterStatus.NORMAL.equals(cur.getStatus())) {
                return false;
            }
            log.error("Status of {} in metadb of {} should be NORMAL, actual: {}", clusterId, cluster.getId(),
                    cur.getStatus());
            ExceptionUtils.throwException(UnexpectedException.class,
                    ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_STATUS, clusterId,
                    cluster, cur.getStatus());
        }
        return true;
    }


    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {

    }

}
