/*
 * During a switchover, moves the current cluster's record from FOLLOWER to CANDIDATE, with the
 * status staying SWITCHING. The change is made in the metadb of the current cluster, of the former
 * leader, and of each follower named in the context that the leader's metadb lists. run and
 * rollback build the same target list: the IDs from MC_OCP_CLUSTER_FOLLOWER_ID_LIST plus
 * MC_OCP_CLUSTER_LEADER_ID, matched against the cluster list read from the leader's metadb, with
 * the current cluster placed first. run stops at the first refused update; rollback visits every
 * target and reports all failures together at the end.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import com.veldevel.ocp.core.exception.UnexpectedException;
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
public class OcpSwitchoverModifyCurrentRoleTask extends AbstractOcpClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Set role of current ocp cluster to CANDIDATE";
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
        Long leaderId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        OcpCluster lastLeader = ocpClusterManager.getOcpCluster(leaderId);
        // The follower IDs are collected into a set, so duplicate IDs collapse.
        Set<Long> followerIds = c.getList(ContextKey.MC_OCP_CLUSTER_FOLLOWER_ID_LIST.getValue())
                .stream()
                .map(Long::parseLong).collect(Collectors.toSet());
        // The leader ID is added so the former leader's own metadb is updated along with the
        // followers.
        followerIds.add(leaderId);
        // The cluster list, and so each target's connection properties, comes from the former
        // leader's metadb rather than the local one; IDs that metadb does not list are silently
        // skipped.
        List<OcpCluster> clusters = new OcpClusterOperationManager(lastLeader.getConnectProperties())
                .getOcpClusters().stream().filter(cluster -> followerIds.contains(cluster.getId()))
                .collect(Collectors.toList());
        // Inserting at index 0 makes the current cluster's own metadb the first one changed.
        // Example: followers [7, 9], leader 3 and current 5 give an update order of 5 first, then
        // 3, 7 and 9 in the order the leader's metadb returns them.
        clusters.add(0, currentOcp);
        log.info("Modify role of {} in {} to CANDIDATE", currentId, clusters);
        for (OcpCluster cluster : clusters) {
            OcpClusterOperationManager operationManager = new OcpClusterOperationManager(
                    cluster.getConnectProperties());
            // Compare-and-set with the new role and status first and the expected ones second, so
            // the write applies only where the record still reads FOLLOWER and SWITCHING.
            boolean success = operationManager.compareAndSetRoleAndStatusIgnoreOffline(currentId,
                    OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING, OcpClusterRole.FOLLOWER,
                    OcpClusterStatus.SWITCHING);
            log.info("Modify {} from role: {}, status:{},  to role: {}, status:{} in metadb of {}, {}", currentId,
                    OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING,
                    OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING, cluster,
                    success ? "successfully" : "failed");
            // A refused update throws and ends run; metadbs earlier in the list keep CANDIDATE,
            // which rollback reverts.
            ExceptionUtils.require(success,
                    ErrorCodes.MC_OCP_CLUSTER_MODIFY_ROLE_FAILED, currentId, cluster,
                    OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING,
                    OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING);
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        // Unlike run, rollback takes the current cluster from the local OcpClusterManager. It must
        // exist and carry the context's ID, or rollback fails before touching any metadb.
        OcpCluster currentOcp = ocpClusterManager.getCurrentOcpCluster();
        ExceptionUtils.require(currentOcp != null, ErrorCodes.MC_OCP_CLUSTER_CURRENT_NOT_FOUND);
        Long currentId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        ExceptionUtils.require(currentId.equals(currentOcp.getId()),
                ErrorCodes.MC_OCP_CLUSTER_CURRENT_ID_NOT_MATCH, currentOcp.getId(), currentId);
        Set<Long> followerIds = c.getList(ContextKey.MC_OCP_CLUSTER_FOLLOWER_ID_LIST.getValue())
                .stream()
                .map(Long::parseLong).collect(Collectors.toSet());
        Long leaderId = Long.valueOf(c.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        followerIds.add(leaderId);
        OcpCluster lastLeader = ocpClusterManager.getOcpCluster(leaderId);
        List<OcpCluster> clusters = new OcpClusterOperationManager(lastLeader.getConnectProperties())
                .getOcpClusters().stream()
                .filter(cluster -> followerIds.contains(cluster.getId())).collect(
                        Collectors.toList());
        clusters.add(0, currentOcp);
        log.info("Modify role of {} in {} to FOLLOWER", currentId, clusters);
        List<OcpCluster> failedList = new ArrayList<>();
        for (OcpCluster cluster : clusters) {
            try {
                OcpClusterOperationManager operator = new OcpClusterOperationManager(
                        cluster.getConnectProperties());
                // Each metadb's own copy of the current record is read first, so only copies still
                // at CANDIDATE and SWITCHING are reverted. Metadbs that run never reached are left
                // alone, and repeating rollback skips the ones already reverted.
                OcpCluster currentOcpInRemoteMetadb = operator.getOcpCluster(currentId);
                if (OcpClusterRole.CANDIDATE.equals(currentOcpInRemoteMetadb.getRole())
                        && OcpClusterStatus.SWITCHING.equals(currentOcpInRemoteMetadb.getStatus())) {
                    log.info("Stop mc_ocp_cluster replication task from {}",
                            currentId);
                    boolean success = operator.compareAndSetRoleAndStatusIgnoreOffline(currentId,
                            OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING,
                            OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING);
                    log.info(
                            "Modify {} from role:{}, status:{}, to role: {}, status:{} in metadb of {}, {}",
                            currentId, OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING,
                            OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING, cluster,
                            success ? "successfully" : "failed");
                }
            } catch (Exception e) {
                // Any exception is caught per cluster, so the remaining metadbs are still
                // processed. A compare-and-set that just returns false is only logged above and is
                // not added to the failed list.
                log.warn("Failed to modify {} in {} to role:{} status:{}", currentOcp, cluster,
                        OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING);
                failedList.add(cluster);
            }
        }
        if (failedList.size() > 0) {
            log.warn("Rollback failed, "
                            + "role and status of {} in metadb of : {} need be modified to role:{} status:{}",
                    currentOcp, failedList,
                    OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING);
            // Raised only after the whole pass; it lists every cluster whose metadb still needs
            // the record set back to FOLLOWER.
            ExceptionUtils.throwException(UnexpectedException.class,
                    ErrorCodes.MC_OCP_CLUSTER_MODIFY_ROLE_FAILED, currentId, failedList,
                    OcpClusterRole.CANDIDATE, OcpClusterStatus.SWITCHING,
                    OcpClusterRole.FOLLOWER, OcpClusterStatus.SWITCHING);
        }
        return c;
    }

    @Override
    public void cancel() {
    }

}
