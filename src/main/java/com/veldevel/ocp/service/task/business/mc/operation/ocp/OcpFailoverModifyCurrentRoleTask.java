/*
 * Makes the current cluster a CANDIDATE during failover. In the current cluster's metadb it marks
 * the former leader FOLLOWER/ABANDONED and the current cluster CANDIDATE/SWITCHING, then tries the
 * same CANDIDATE change in the metadb of each follower listed in the context. The leader id, the
 * current id and the follower id list are read from the context as strings and parsed to Long.
 * Only the local change is enforced; remote results are just logged. Rollback writes the former
 * leader back locally and reverts CANDIDATE to FOLLOWER in the current and follower metadbs,
 * logging errors per cluster.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.connection.OcpMetadbConnectTemplate;
import com.veldevel.ocp.core.mc.enums.OcpClusterRole;
import com.veldevel.ocp.core.mc.enums.OcpClusterStatus;
import com.veldevel.ocp.core.mc.management.OcpClusterOperationManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OcpFailoverModifyCurrentRoleTask extends AbstractOcpClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Set role of current to CANDIDATE";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        OcpCluster currentOcp = getCurrentOcpCluster(c);
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        OcpCluster leaderOcp = getLeaderOcpClusterFromLocal(c);
        Long leaderId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        // Follower ids go into a set so the filter below is a lookup, and duplicate ids in the
        // context list collapse to one.
        Set<Long> followerIds = c.getList(ContextKey.MC_OCP_CLUSTER_FOLLOWER_ID_LIST.getValue()).stream()
                .map(Long::parseLong).collect(Collectors.toSet());

        boolean success;
        // set former leader to FOLLOWER and current ocp role to CANDIDATE in local database
        OcpClusterOperationManager operator = new OcpClusterOperationManager(currentOcp.getConnectProperties());
        // This is a plain set rather than a compare-and-set, and its outcome does not feed
        // success; only the next call decides whether the task fails.
        operator.setRoleAndStatus(leaderId, OcpClusterRole.FOLLOWER, OcpClusterStatus.ABANDONED);
        // The current cluster moves to CANDIDATE/SWITCHING only if its local record is
        // FOLLOWER/SWITCHING, so it must already be in SWITCHING in its own metadb.
        success = operator.compareAndSetRoleAndStatusIgnoreOffline(currentId, OcpClusterRole.CANDIDATE,
                OcpClusterStatus.SWITCHING, OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING);
        log.info("Modify {} to  role: {} status: {}, {}", leaderOcp, OcpClusterRole.FOLLOWER,
                OcpClusterStatus.OFFLINE,
                success ? "success" : "failed");
        ExceptionUtils.require(success,
                ErrorCodes.MC_OCP_CLUSTER_MODIFY_ROLE_FAILED,
                currentId, currentOcp, OcpClusterRole.FOLLOWER, OcpClusterStatus.NORMAL, OcpClusterRole.CANDIDATE,
                OcpClusterStatus.SWITCHING);

        // set current ocp role to CANDIDATE in remote mc database
        List<OcpCluster> clusters = ocpClusterManager.getAllOcpClusters().stream()
                .filter(cluster -> followerIds.contains(cluster.getId())).collect(Collectors.toList());
        log.info("Modify role of {} in {} to CANDIDATE", currentId, clusters);
        // Each follower's metadb is expected to hold the current cluster as FOLLOWER/NORMAL, not
        // SWITCHING as it is locally. A false result is only logged, so one lagging follower does
        // not fail the task. Ids from the context that getAllOcpClusters does not return are
        // dropped by the filter.
        for (OcpCluster cluster : clusters) {
            operator = new OcpClusterOperationManager(cluster.getConnectProperties());
            success = operator.compareAndSetRoleAndStatusIgnoreOffline(currentId, OcpClusterRole.CANDIDATE,
                    OcpClusterStatus.SWITCHING, OcpClusterRole.FOLLOWER, OcpClusterStatus.NORMAL);
            log.info("Modify role of {} from {} to {}, in metadb of {}, {}", currentId, OcpClusterRole.FOLLOWER,
                    OcpClusterRole.CANDIDATE,
                    cluster,
                    success ? "success" : "failed");
        }

        return c;
    }

    @Override
    public Context rollback(Context c) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        OcpCluster currentOcp = ocpClusterManager.getCurrentOcpCluster();
        Long lastLeaderId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        OcpCluster lastLeaderOcp = ocpClusterManager.getOcpCluster(lastLeaderId);
        ExceptionUtils.require(currentOcp != null, ErrorCodes.MC_OCP_CLUSTER_CURRENT_NOT_FOUND);
        ExceptionUtils.require(lastLeaderOcp != null, ErrorCodes.MC_OCP_CLUSTER_LEADER_NOT_FOUND);
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        // The manager's current cluster must have the id recorded in the context; otherwise
        // rollback stops before writing anything.
        ExceptionUtils.require(currentId.equals(currentOcp.getId()), ErrorCodes.MC_OCP_CLUSTER_CURRENT_ID_NOT_MATCH,
                currentOcp.getId(), currentId);
        Set<Long> followerIds = c.getList(ContextKey.MC_OCP_CLUSTER_FOLLOWER_ID_LIST.getValue()).stream()
                .map(Long::parseLong).collect(Collectors.toSet());

        // recover before switching
        if (lastLeaderOcp.getRole().isNotLeader()) {
            // The former leader is written back as LEADER with status OFFLINE, only when it no
            // longer holds a leader role, using a plain set in the current cluster's metadb.
            OcpClusterOperationManager operator = new OcpClusterOperationManager(currentOcp.getConnectProperties());
            operator.setRoleAndStatus(lastLeaderId, OcpClusterRole.LEADER, OcpClusterStatus.OFFLINE);
        }

        List<OcpCluster> clusters = ocpClusterManager.getAllOcpClusters().stream()
                .filter(cluster -> followerIds.contains(cluster.getId())).collect(Collectors.toList());
        // The current cluster is placed first so its own metadb is reverted before the followers'.
        // The loop below runs only if the manager reports the current cluster as CANDIDATE.
        clusters.add(0, currentOcp);
        log.info("Modify role of {} in {} to FOLLOWER", currentId, clusters);

        // restore remote information
        if (OcpClusterRole.CANDIDATE.equals(currentOcp.getRole())) {
            // 修改辅库
            for (OcpCluster cluster : clusters) {

                // Each cluster has its own try, so a connection or read error on one metadb is
                // logged and the loop moves on. The revert is tried only while the remote record
                // is CANDIDATE/SWITCHING, so clusters already reverted are left alone on a
                // repeated rollback.
                try {
                    OcpClusterOperationManager ocpClusterOperator = new OcpClusterOperationManager(
                            new OcpMetadbConnectTemplate(cluster.getConnectProperties()));
                    OcpCluster currentOcpInRemoteMetadb = ocpClusterOperator.getOcpCluster(currentId);
                    if (OcpClusterRole.CANDIDATE.equals(currentOcpInRemoteMetadb.getRole()) &&
                            OcpClusterStatus.SWITCHING.equals(currentOcpInRemoteMetadb.getStatus())) {
                        boolean success = ocpClusterOperator.compareAndSetRoleAndStatusIgnoreOffline(currentId,
                                OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING,
                                OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING);
                        if (!success) {
                            log.warn("Modify role of {} from {} to {}, in metadb of {} failed",
                                    currentId, OcpClusterRole.CANDIDATE, OcpClusterRole.FOLLOWER, cluster);
                        } else {
                            log.info("Modify role of {} from {} to {}, in metadb of {}  successfully",
                                    currentId, OcpClusterRole.CANDIDATE, OcpClusterRole.FOLLOWER, cluster);
                        }
                    }

                } catch (Exception e) {
                    log.warn("Failed to modify {} in {} to role:{} status:{}",
                            currentOcp, cluster, OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING);
                }
            }
        }
        return c;
    }

    @Override
    public void cancel() {
    }

}
