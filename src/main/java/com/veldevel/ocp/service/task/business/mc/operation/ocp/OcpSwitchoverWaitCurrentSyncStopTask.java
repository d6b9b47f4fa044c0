/*
 * Waits until the cluster now acting as current has stopped replicating from the former leader
 * before the switchover goes on; rollback waits for the reverse on the former leader and the
 * followers. run polls the current cluster's operation manager twice, in order. It first waits
 * until no valid replication definitions for the former leader remain, then until no running or
 * pending replication tasks remain. rollback repeats both waits across the follower ids plus the
 * former leader, summing each cluster's counts on every attempt.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.OcpClusterOperationManager;
import com.veldevel.ocp.core.mc.management.OcpMultiClusterManagementManagers;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OcpSwitchoverWaitCurrentSyncStopTask extends AbstractOcpClusterTask implements Subtask {

    /**
     * Each of the two waits in run or rollback is bounded by 300; together they match the 600
     * returned by getDefaultTimeout.
     */
    private static final int WAIT_SYNC_TIMEOUT_SEC = 5 * 60;

    @Override
    public String getName() {
        return "Wait current ocp cluster stop sync mc_ocp_cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return 10 * 60;
    }

    @Override
    public Context run(Context context) {
        OcpCluster currentOcp = getCurrentOcpCluster(context);
        long formerLeaderId = Long.parseLong(context.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));

        OcpClusterOperationManager operator = OcpMultiClusterManagementManagers
                .getOcpClusterOperationManager(currentOcp);

        {
            operator.getValidReplicationDefinitionCount(formerLeaderId);
            log.info("Wait all replication tasks from {} of {} stopped ", formerLeaderId, currentOcp.getId());
            // Re-evaluates the count until the predicate sees 0, passing 1 and
            // WAIT_SYNC_TIMEOUT_SEC to bound the retries.
            Retry.executeUntilWithLimit(
                    ()-> operator.getValidReplicationDefinitionCount(formerLeaderId),
                    i -> i == 0, 1, WAIT_SYNC_TIMEOUT_SEC);
        }

        {
            log.info("Wait all running or pending replication tasks of {} finished", currentOcp.getId());
            // Counted without a source cluster id, unlike the definition wait above.
            Retry.executeUntilWithLimit(operator::getRunningReplicationTaskCount,
                    i -> i == 0, 1,
                    WAIT_SYNC_TIMEOUT_SEC);
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        Set<Long> clusterIds = context.getList(ContextKey.MC_OCP_CLUSTER_FOLLOWER_ID_LIST.getValue())
                .stream().map(Long::parseLong).collect(Collectors.toSet());

        Long formerLeaderId = Long.valueOf(context.get(ContextKey.MC_OCP_CLUSTER_LEADER_ID));
        long currentId = Long.parseLong(context.get(ContextKey.MC_OCP_CLUSTER_CURRENT_ID));
        // Adding the former leader makes the set non-empty, and the Set drops it if it is already
        // listed; followers {2,3} with former leader 1 give {1,2,3}.
        clusterIds.add(formerLeaderId);

        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        {
            log.info("Wait all replication tasks from {} of {} stopped ", currentId, clusterIds);

            // Each attempt re-fetches every cluster and sums their counts, so the wait ends only
            // when all clusters report 0 in the same attempt; counts 1 and 0 sum to 1 and polling
            // continues.
            Retry.executeUntilWithLimit(() -> clusterIds.stream()
                    .map(clusterId -> {
                        OcpCluster cluster = ocpClusterManager.getOcpCluster(clusterId);
                        OcpClusterOperationManager operator = OcpMultiClusterManagementManagers
                                .getOcpClusterOperationManager(cluster);
                        int count = operator.getValidReplicationDefinitionCount(currentId);
                        log.info("{} has {} valid task definitions", cluster.getId(), count);
                        return count;
                    })
                    .reduce(Integer::sum).orElse(-1), i -> i == 0, 1, WAIT_SYNC_TIMEOUT_SEC);
        }
        {
            log.info("Wait all running or pending replication tasks of {} finished ", clusterIds);
            Retry.executeUntilWithLimit(() -> clusterIds.stream()
                    .map(clusterId -> {
                        OcpCluster cluster = ocpClusterManager.getOcpCluster(clusterId);
                        OcpClusterOperationManager operator = OcpMultiClusterManagementManagers
                                .getOcpClusterOperationManager(cluster);
                        int count = operator.getRunningReplicationTaskCount();
                        log.info("{} has {} running or pending tasks", cluster.getId(), count);
                        return count;
                    })
                    .reduce(Integer::sum).orElse(-1), i -> i == 0, 1, WAIT_SYNC_TIMEOUT_SEC);
        }
        return context;
    }

    @Override
    public void cancel() {
    }
}
