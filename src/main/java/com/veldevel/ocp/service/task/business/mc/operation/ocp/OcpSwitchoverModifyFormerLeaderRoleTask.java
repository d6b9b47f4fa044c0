/*
 * Demotes the former leader's record from LEADER to FOLLOWER, with the status staying SWITCHING,
 * and restores it on rollback. run checks that the locally known leader exists and matches
 * MC_OCP_CLUSTER_LEADER_ID, then writes only to the former leader's own metadb. rollback reaches
 * further: it restores LEADER in the former leader's metadb and in the metadb of each follower and
 * of the current cluster listed there. It collects failures and throws once at the end. Unlike the
 * sibling tasks, it reads the context values itself rather than through a shared base class.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.enums.OcpClusterRole;
import com.veldevel.ocp.core.mc.enums.OcpClusterStatus;
import com.veldevel.ocp.core.mc.management.OcpClusterOperationManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OcpSwitchoverModifyFormerLeaderRoleTask implements Subtask {
    @Override
    public String getName() {
        return "Modify role of former leader to FOLLOWER";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }


    @Override
    public Context run(Context c) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        OcpCluster leaderOcp = ocpClusterManager.getLeaderOcpCluster();
        // A missing local leader, or one whose ID differs from the context, stops run before any
        // write.
        ExceptionUtils.require(leaderOcp != null, ErrorCodes.MC_OCP_CLUSTER_LEADER_NOT_FOUND);
        Long leaderId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        ExceptionUtils.require(leaderId.equals(leaderOcp.getId()),
                ErrorCodes.MC_OCP_CLUSTER_LEADER_ID_NOT_MATCH, leaderOcp.getId(), leaderId);
        OcpClusterOperationManager operationManager = new OcpClusterOperationManager(
                leaderOcp.getConnectProperties());
        // The compare-and-set succeeds only while the record still reads LEADER and SWITCHING; the
        // new values are passed before the expected ones.
        boolean success =
                operationManager.compareAndSetRoleAndStatusIgnoreOffline(leaderOcp.getId(),
                        OcpClusterRole.FOLLOWER,
                        OcpClusterStatus.SWITCHING, OcpClusterRole.LEADER,
                        OcpClusterStatus.SWITCHING);
        log.info("Modify role of  ocp cluster {} from role:{} status:{} to role:{} status:{}, {}",
                leaderOcp, OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING,
                OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING, success ? "success" : "failed");
        // If this throws, no metadb has changed, since this is the only write run makes.
        ExceptionUtils.require(success, ErrorCodes.MC_OCP_CLUSTER_MODIFY_ROLE_FAILED, leaderId, leaderOcp,
                OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING, OcpClusterRole.FOLLOWER,
                OcpClusterStatus.SWITCHING);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long leaderId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        OcpCluster lastLeaderOcp = ocpClusterManager.getOcpCluster(leaderId);
        Set<Long> followerIds = c.getList(ContextKey.MC_OCP_CLUSTER_FOLLOWER_ID_LIST.getValue())
                .stream().map(Long::parseLong).collect(Collectors.toSet());
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        // The current cluster's ID joins the followers because its metadb also holds a copy of the
        // leader record; duplicate IDs collapse in the set.
        followerIds.add(currentId);
        OcpClusterOperationManager operator = new OcpClusterOperationManager(
                lastLeaderOcp.getConnectProperties());
        List<OcpCluster> clusters = operator.getOcpClusters().stream()
                .filter(cluster -> followerIds.contains(cluster.getId()))
                .collect(Collectors.toList());
        // The local copy of the leader is replaced with the one from the leader's own metadb. That
        // copy is then placed first, so the former leader is restored before the others.
        lastLeaderOcp = operator.getOcpCluster(leaderId);
        clusters.add(0, lastLeaderOcp);
        List<OcpCluster> failList = new ArrayList<>();
        for (OcpCluster cluster : clusters) {
            try {
                operator = new OcpClusterOperationManager(cluster.getConnectProperties());
                // Each metadb's copy is read first, so only copies that no longer hold the leader
                // role are written; copies already restored are skipped.
                OcpCluster leaderInRemote = operator.getOcpCluster(leaderId);
                if (leaderInRemote.getRole().isNotLeader()) {
                    boolean success = operator.compareAndSetRoleAndStatusIgnoreOffline(leaderId,
                            OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING,
                            OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING);
                    log.info(
                            "Modify {} in metadb of {} from role:{} status:{} to role:{} status:{}, {}",
                            leaderId, cluster, OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING,
                            OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING,
                            success ? "success" : "failed");
                    // A false result throws here and is caught just below, so it counts as a
                    // failure just like a connection error.
                    ExceptionUtils.require(success,
                            ErrorCodes.MC_OCP_CLUSTER_MODIFY_ROLE_FAILED, leaderId, cluster,
                            OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING,
                            OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING);
                }
            } catch (Exception e) {
                log.warn(
                        "Failed to modify {} in{} to role:{} status:{}, role:{} status:{} expected",
                        leaderId, cluster, OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING,
                        OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING, e);
                // The loop keeps going after a failure, so every reachable metadb is still
                // restored.
                failList.add(cluster);
            }
        }
        // Throws once, after the full pass, naming every cluster whose copy could not be restored.
        ExceptionUtils.require(failList.size() == 0,
                ErrorCodes.MC_OCP_CLUSTER_MODIFY_ROLE_FAILED, leaderId, failList,
                OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING,
                OcpClusterRole.LEADER, OcpClusterStatus.SWITCHING);
        return c;
    }

    @Override
    public void cancel() {

    }

}
