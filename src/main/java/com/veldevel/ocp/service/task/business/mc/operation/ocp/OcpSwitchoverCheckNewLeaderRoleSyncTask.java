/*
 * During a switchover, confirms that the current cluster, already LEADER in its own record, is
 * also seen as LEADER in the metadb of the former leader and of each follower listed in the
 * context. run takes the cluster list from the former leader's metadb and keeps only those ids. It
 * then polls each kept cluster's metadb about once a second through allFollowerSyncSuccessful. It
 * returns when all report LEADER, fails at once on an unexpected role, and fails with an expiry
 * error after getSyncTimeoutSec seconds.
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
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OcpSwitchoverCheckNewLeaderRoleSyncTask extends AbstractOcpClusterOperationCheckTask implements Subtask {

    @Override
    public String getName() {
        return "Check sync status";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        OcpCluster currentOcp = getCurrentOcpCluster(context);

        Long currentId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        // The local record of the current cluster must already say LEADER before other clusters
        // are checked.
        ExceptionUtils.require(OcpClusterRole.LEADER.equals(currentOcp.getRole()),
                ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, currentId, currentOcp, OcpClusterRole.LEADER);

        // Ids are parsed from strings into a Set, so duplicates collapse and the former leader
        // becomes one of the clusters checked. For example, followers ["3","4"] and leader id 1
        // give {1, 3, 4}.
        Set<Long> followerIds = context.getList(ContextKey.MC_OCP_CLUSTER_FOLLOWER_ID_LIST.getValue())
                .stream().map(Long::parseLong).collect(Collectors.toSet());
        Long leaderId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        followerIds.add(leaderId);

        // The former leader is looked up locally only for its connection. The clusters to check
        // come from its metadb, so an id that metadb does not list is not polled.
        OcpCluster lastLeader = ocpClusterManager.getOcpCluster(leaderId);
        List<OcpCluster> allOcpFollowers =
                new OcpClusterOperationManager(lastLeader.getConnectProperties())
                        .getOcpClusters().stream().filter(cluster -> followerIds.contains(
                                cluster.getId())).collect(Collectors.toList());
        log.info("Get ocp cluster from local, allOcpFollowers:{}", allOcpFollowers);
        log.info("Check role of {} in {}, Leader expected", currentId, allOcpFollowers);

        // Same deadline rule as the polling loop: a 60-second sync timeout with 1 s sleeps gives
        // at most about 60 rounds.
        OffsetDateTime expireTime = OffsetDateTime.now().plusSeconds(this.getSyncTimeoutSec());
        while (OffsetDateTime.now().isBefore(expireTime)) {
            try {
                if (!allFollowerSyncSuccessful(allOcpFollowers, currentId)) {
                    log.info("Wait role of {} to be LEADER in other cluster", currentId);
                    Thread.sleep(1000);
                } else {
                    return context;
                }
            } catch (InterruptedException ie) {
                log.error("failed to wait {} seconds", this.getTimeout());
                // Restores the interrupt flag before failing.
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
        ExceptionUtils.throwException(UnexpectedException.class, ErrorCodes.MC_OCP_CLUSTER_ROLE_SYNC_CHECK_EXPIRED);
        return context;
    }

    /**
     * Reads clusterId's record from each cluster's metadb through a fresh
     * OcpClusterOperationManager. LEADER moves on to the next cluster. CANDIDATE means the change
     * has not synced there yet, so the round returns false. Any other role throws
     * MC_OCP_CLUSTER_UNEXPECTED_ROLE.
     */
    private boolean allFollowerSyncSuccessful(List<OcpCluster> allOcpFollowers,
            Long clusterId) {
        log.info("Check follower sync status, {}...", allOcpFollowers);
        for (OcpCluster cluster : allOcpFollowers) {
            OcpClusterOperationManager operationManager =
                    new OcpClusterOperationManager(cluster.getConnectProperties());
            OcpCluster cur = operationManager.getOcpCluster(clusterId);
            ExceptionUtils.require(cur != null, ErrorCodes.MC_OCP_CLUSTER_LEADER_NOT_FOUND);

            if (OcpClusterRole.LEADER.equals(cur.getRole())) {
                continue;
            }
            if (OcpClusterRole.CANDIDATE.equals(cur.getRole())) {
                return false;
            }
            log.error("Role of {} in metadb of {} should be CANDIDATE, actual: {}", clusterId, cluster.getId(),
                    cur.getRole());
            ExceptionUtils.throwException(UnexpectedException.class,
                    ErrorCodes.MC_OCP_CLUSTER_UNEXPECTED_ROLE, clusterId,
                    cluster, cur.getRole());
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
