/*
 * Replaces the arbitration service of several clusters at once, using a map of cluster id to
 * target arbitration id read from the task context. `run` loads the cluster and arbitration
 * entities into ReplaceTarget pairs. `replaceArbitration` submits one replacement per pair to a
 * shared thread pool, then waits on each future and gathers the clusters that failed. Clusters
 * that succeeded get their stored arbitration updated and their server arbitration status records
 * deleted. Any failures are then reported through `ExceptionUtils.unExpected`. Rollback is
 * prohibited and does nothing, so a partly finished batch stays as it is.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.ob.request.CleanObArbitrationReplicaRequest;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObArbitrationService;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Slf4j
public class BatchReplaceArbitrationTask implements Subtask {

    @Override
    public String getName() {
        return "Batch replace arbitration";
    }

    @Override
    public int getDefaultTimeout() {
        return 10_000;
    }

    @Override
    public Context run(Context ctx) {
        String replaceTargetJson = ContextUtils.getContextValue(ctx, ContextKey.BATCH_REPLACE_ARBITRATION_TARGET_MAP);
        Map<Long, Long> clusterReplaceTargetMap = MapUtils.toMap(replaceTargetJson, Long.class, Long.class);
        // A null map, for example from an absent context value, is rejected with an
        // illegal-argument code before any cluster is touched.
        ExceptionUtils.require(clusterReplaceTargetMap != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
        List<ReplaceTarget> replaceTargets = buildReplaceTarget(clusterReplaceTargetMap);
        // Every cluster taken from the targets, which includes targets that will fail, so the
        // success list is derived by subtraction below.
        List<ObClusterEntity> clusters = replaceTargets.stream().map(ReplaceTarget::getCluster)
                .collect(Collectors.toList());

        List<ObClusterEntity> replaceFailedClusters = replaceArbitration(replaceTargets);
        // Both lists hold the same ReplaceTarget cluster instances, so `contains` matches each
        // failed cluster against its own entry.
        List<ObClusterEntity> replaceSuccessClusters = clusters.stream()
                .filter(cluster -> !replaceFailedClusters.contains(cluster))
                .collect(Collectors.toList());

        // Successful clusters are handled before failures are reported, so their records are
        // updated even when other clusters in the batch failed.
        if (CollectionUtils.isNotEmpty(replaceSuccessClusters)) {
            handleSuccessCluster(replaceSuccessClusters, clusterReplaceTargetMap);
        }

        if (CollectionUtils.isNotEmpty(replaceFailedClusters)) {
            handleFailedClusters(replaceFailedClusters);
        }
        return ctx;
    }

    /**
     * Returns the clusters whose replacement failed, from two sources: a throw while creating the
     * operator or submitting the task, and a false or throwing future. A cluster that failed to
     * submit has no future, so no cluster is counted twice.
     */
    private List<ObClusterEntity> replaceArbitration(List<ReplaceTarget> replaceTargets) {
        List<ObClusterEntity> failedList = new ArrayList<>();
        UserObOperatorFactory obOperatorFactory = Beans.userObOperatorFactory();
        ThreadPoolTaskExecutor taskExecutor = Beans.batchReplaceArbitrationExecutor();
        Map<Long, Future<Boolean>> clusterReplaceFutureMap = new HashMap<>();
        replaceTargets.forEach(target -> {
            ObClusterEntity cluster = target.getCluster();
            ArbitrationServiceEntity arbitration = target.getArbitration();
            try {
                // If the target arbitration id matched no entity, `arbitration` is null and this
                // call throws, so that cluster lands in the failed list.
                log.info("Begin replace cluster {}'s arbitration to {}", cluster.getName(),
                        arbitration.getServiceName());
                ArbitrationOperator operator = obOperatorFactory.createArbitrationOperator(cluster.getId());
                Future<Boolean> future =
                        taskExecutor.submit(() -> replaceArbitration(cluster, arbitration, operator));
                // Futures are keyed by cluster id, and the ids come from the keys of the input
                // map, so no entry is overwritten.
                clusterReplaceFutureMap.put(cluster.getId(), future);
            } catch (Throwable th) {
                log.warn("Failed to replace arbitration of cluster {}", cluster.getId(), th);
                failedList.add(cluster);
            }
        });
        // wait until all tasks finished;
        List<Long> failedClusterIds = waitReplaceTaskFinished(clusterReplaceFutureMap);
        failedList.addAll(replaceTargets.stream()
                .map(ReplaceTarget::getCluster)
                .filter(cluster -> failedClusterIds.contains(cluster.getId()))
                .collect(Collectors.toSet()));
        return failedList;
    }

    /**
     * Waits on the futures one after another, each for up to 100 seconds. The tasks run
     * concurrently, so time spent on one wait also counts toward the others. The worst case is
     * still 100 seconds times the number of hanging tasks, for example 300 seconds for three. A
     * timed-out `get` does not cancel the task, which keeps running in the pool.
     */
    private List<Long> waitReplaceTaskFinished(Map<Long, Future<Boolean>> futureMap) {
        List<Long> failedList = new ArrayList<>();
        futureMap.forEach((clusterId, future) -> {
            try {
                // will thrown exception when task failed or timeout
                if (!future.get(100, TimeUnit.SECONDS)) {
                    failedList.add(clusterId);
                }
            } catch (Throwable th) {
                log.warn("Failed to replace arbitration for cluster {}", clusterId, th);
                failedList.add(clusterId);
            }
        });
        return failedList;
    }

    private void handleFailedClusters(List<ObClusterEntity> replaceFailedClusters) {
        List<String> failedClusterNames =
                replaceFailedClusters.stream().map(ObClusterEntity::getName).collect(Collectors.toList());
        log.warn("Clusters {} failed to replace arbitration", failedClusterNames);
        // Passes `false` as the condition together with the failed clusters, so the
        // unexpected-error path is taken whenever this method is reached.
        ExceptionUtils.unExpected(false, ErrorCodes.COMMON_UNEXPECTED,
                "failed to batch replace arbitration", replaceFailedClusters);
    }

    // update cluster's arbitration and
    // clean ob server arbitration status records of the ob clusters
    private void handleSuccessCluster(List<ObClusterEntity> replaceSuccessClusters,
                                      Map<Long, Long> clusterReplaceTargetMap) {
        List<String> successClusterNames =
                replaceSuccessClusters.stream().map(ObClusterEntity::getName).collect(Collectors.toList());
        log.warn("Clusters {} success to replace arbitration", successClusterNames);

        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();

        // The stored arbitration is written only when it is missing or differs from the target. A
        // cluster skipped in step 1 because it already used the target still gets its record
        // aligned here.
        replaceSuccessClusters.forEach(cluster -> {
            ArbitrationServiceEntity currentArb = cluster.getArbitrationService();
            Long targetArbId = clusterReplaceTargetMap.get(cluster.getId());
            if (currentArb == null || !currentArb.getId().equals(targetArbId)) {
                log.info("Update cluster {} arbitration to {}", cluster.getName(), targetArbId);
                clusterDaoManager.updateClusterArbitration(cluster.getId(), targetArbId);
            }
        });

        List<Long> clusterIds = replaceSuccessClusters.stream().map(ObClusterEntity::getId).collect(Collectors.toList());
        log.info("Clean ob server arbitration status records of cluster:{}", clusterIds);
        // Status records are deleted for every successful cluster, including those that needed no
        // database update.
        Beans.obServerArbitrationStatusRepository().deleteAllByClusterIdIn(clusterIds);
    }

    /**
     * Builds one target per map entry, in the map's iteration order. A cluster or arbitration id
     * with no matching row yields a null field in its target. Several clusters may share one
     * arbitration id; the arbitration list lookup receives that id once per cluster.
     */
    private List<ReplaceTarget> buildReplaceTarget(Map<Long, Long> clusterReplaceTargetMap) {
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ArbitrationDaoManager arbitrationDaoManager = Beans.arbitrationDaoManager();

        Map<Long, ObClusterEntity> clusterMap = clusterDaoManager.listObClusterByIdIn(clusterReplaceTargetMap.keySet())
                .stream().collect(Collectors.toMap(ObClusterEntity::getId, cluster -> cluster));
        Map<Long, ArbitrationServiceEntity> arbMap = arbitrationDaoManager.listByIdIn(clusterReplaceTargetMap.values())
                .stream().collect(Collectors.toMap(ArbitrationServiceEntity::getId, arb -> arb));

        List<ReplaceTarget> replaceTargets = new ArrayList<>();
        clusterReplaceTargetMap.forEach((clusterId, arbId) -> replaceTargets.add(ReplaceTarget.builder()
                .cluster(clusterMap.get(clusterId))
                .arbitration(arbMap.get(arbId))
                .build()));
        return replaceTargets;
    }

    /**
     * Runs on a pool thread. It returns false instead of throwing, so `waitReplaceTaskFinished`
     * sees failures as results, though anything thrown outside the two try blocks still reaches it
     * as an exception. The old address comes from the stored cluster entity, not from the live
     * service.
     */
    private boolean replaceArbitration(ObClusterEntity cluster, ArbitrationServiceEntity targetArbitration,
                                       ArbitrationOperator operator) {
        log.info("Replace cluster {} arbitration to {}", cluster.getName(), targetArbitration.getServiceName());
        final ArbitrationServiceEntity oldArbitration = cluster.getArbitrationService();
        // step1: check if current arbitration service is already replaced to expect service
        try {
            // Only the first listed service is compared. An empty list throws here and the cluster
            // counts as failed.
            ObArbitrationService current = operator.listObArbitrationService().get(0);
            // Makes a retry idempotent: a cluster already pointing at the target by service name
            // is treated as done without cleaning or replacing.
            if (isReplaceSuccess(current, targetArbitration)) {
                log.info("Cluster {} arbitration service is already {}, just skip",
                        cluster.getName(), targetArbitration.getServiceName());
                return true;
            }
        } catch (Exception ex) {
            log.warn("Failed to check cluster {} arbitration status before replace", cluster.getName(), ex);
            return false;
        }
        // step2: clean remaining replicas of this cluster on the target arbitration service, then replace
        try {
            // Cleaning runs before the switch, and if it throws the replace call is skipped. A
            // null `oldArbitration` also throws inside this block, which returns false.
            cleanArbitrationReplica(cluster, targetArbitration);
            operator.replaceArbitrationService(oldArbitration.getSvrIp(), oldArbitration.getSvrPort(),
                    targetArbitration.getSvrIp(), targetArbitration.getSvrPort());
        } catch (Exception ex) {
            log.warn("Failed to replace cluster {} arbitration to {}", cluster.getName(),
                    targetArbitration.getServiceName(), ex);
            return false;
        }
        return true;
    }

    /**
     * Sends the clean request through the agent on the arbitration's own host. The request
     * identifies the cluster by its OB cluster id rather than by the entity id. Exceptions are
     * left to the caller, which turns them into a false result.
     */
    private void cleanArbitrationReplica(ObClusterEntity cluster, ArbitrationServiceEntity arbitration) {
        Long hostId = arbitration.getHost().getId();
        AgentExecutor executor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        CleanObArbitrationReplicaRequest request = CleanObArbitrationReplicaRequest.builder()
                .hostIp(arbitration.getSvrIp())
                .svrPort(arbitration.getSvrPort())
                .installPath(arbitration.getInstallPath())
                .runUser(arbitration.getRunUser())
                .obClusterId(cluster.getObClusterId())
                .build();
        executor.cleanObArbitrationReplicas(request);
        log.info("Success to clean ob cluster {} replication ob arbitration service {}",
                cluster.getObClusterId(), arbitration.getServiceName());
    }

    private boolean isReplaceSuccess(ObArbitrationService currentArb, ArbitrationServiceEntity targetArb) {
        // Matches the name reported by the live cluster against the target's service name, not
        // against its IP and port.
        return StringUtils.equals(currentArb.getArbitrationService(), targetArb.getServiceName());
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {

    }

    /**
     * Pairs a cluster with the arbitration service it should switch to. Either field may be null
     * when the database lookup found no row.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ReplaceTarget {
        private ObClusterEntity cluster;
        private ArbitrationServiceEntity arbitration;
    }
}
