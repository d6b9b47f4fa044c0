/*
 * Marks a set of OB clusters ABANDONED during a failover, updating each cluster on the OCP cluster
 * that manages it. run parses the IDs, has McOperationTaskHelper group them by managing OCP
 * cluster, updates the current OCP cluster's group directly through ClusterDaoManager, and sends a
 * remote update request for each other group. All remote requests are sent before any reply is
 * awaited, and every awaited reply must report success. rollback undoes nothing, so clusters
 * already marked stay ABANDONED.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallCommonRequest;
import com.veldevel.ocp.core.mc.operation.sender.RemoteCallSender;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class McObFailoverSetAbandonedStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Mc ob failover set abandoned status";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context context) {
        String clusterName = context.get(ContextKey.CLUSTER_NAME);
        List<String> obClusterIdStr = context.getList(ContextKey.OB_CLUSTER_IDS.getValue());
        String subTaskId = context.get(ContextKey.SUB_TASK_INSTANCE_ID);
        log.info("[McObFailoverSetAbandonedStatusTask]: begin set abandoned status..,"
                + "clusterName:{}, obClusterIds:{}", clusterName, obClusterIdStr);
        // Each ID string must be a decimal long; Long.parseLong throws NumberFormatException on
        // any other text.
        List<Long> obClusterIds = obClusterIdStr.stream()
                .map(Long::parseLong).collect(Collectors.toList());
        Map<Long, List<Long>> distributeMap = McOperationTaskHelper
                .getObClusterDistributeMap(clusterName, obClusterIds);
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        // remove both takes out the local group and deletes it from the map, so the remote step
        // sees only other OCP clusters. If the current cluster manages none of the IDs, remove
        // returns null and the local step skips.
        List<Long> obClustersInCurrentOcp = distributeMap.remove(currentOcpClusterId);
        // Local updates happen before any remote call, so a later remote failure leaves the local
        // clusters already marked.
        setLocalObClustersAbandoned(obClustersInCurrentOcp);
        setRemoteObClustersAbandoned(subTaskId, distributeMap);
        log.info("[McObFailoverSetAbandonedStatusTask]: set abandoned status success..,clusterName:{}, obClusterIds:{}",
                clusterName, obClusterIds);
        return context;
    }

    /**
     * Works in two passes: the first sends one request per reachable OCP cluster and keeps its
     * sender and request UUID, the second waits on each in turn. Sending everything first lets the
     * remote updates run at the same time instead of one after another.
     */
    private void setRemoteObClustersAbandoned(String subTaskId, Map<Long, List<Long>> distributeMap) {
        if (distributeMap.isEmpty()) {
            return;
        }
        List<Pair<RemoteCallSender, String>> futures = Lists.newArrayList();
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        distributeMap.forEach((k, v) -> {
            OcpCluster ocpCluster = ocpClusterManager.getOcpCluster(k);
            if (ocpCluster.connectable()) {
                futures.add(setRemoteObClustersAbandoned(subTaskId, k, v));
            } else {
                log.warn("remote ocp cluster {}:{} is not connectable! skip set cluster {} ABANDONED status.",
                        ocpCluster.getName(), ocpCluster.getId(), v);
            }
        });
        futures.forEach(future -> {
            RemoteCallSender sender = future.getLeft();
            String uuid = future.getRight();
            boolean success = sender.waitForSuccess(uuid);
            // A false result from waitForSuccess goes to ExceptionUtils.unExpected with
            // COMMON_UNEXPECTED and the request UUID, so the failure can be matched to its
            // request.
            ExceptionUtils.unExpected(success, ErrorCodes.COMMON_UNEXPECTED,
                    "remote update cluster status to ABANDONED failed!", uuid);
        });

    }

    /**
     * Builds a status update for one remote OCP cluster. The current OCP cluster is the caller and
     * the target cluster is the executor; the request also carries this subtask's instance ID and
     * the ABANDONED status. It returns the sender together with the UUID from send, which is used
     * later to wait on the reply.
     */
    private Pair<RemoteCallSender, String> setRemoteObClustersAbandoned(String subTaskId, Long executorId,
            List<Long> obClusterIds) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        RemoteCallSender sender = McOperationTaskHelper.getRemoteCallSender(executorId, ocpClusterManager);
        Long callerId = ocpClusterManager.getCurrentOcpClusterId();
        RemoteCallCommonRequest request = McOperationTaskHelper
                .buildUpdateObClusterStatusRequest(subTaskId, obClusterIds, callerId, executorId, null,
                        ObClusterStatus.ABANDONED);
        return new Pair<>(sender, sender.send(request));
    }

    /**
     * Null and empty lists both return early, because the caller passes whatever remove returned.
     */
    private void setLocalObClustersAbandoned(List<Long> clusterIds) {
        if (CollectionUtils.isEmpty(clusterIds)) {
            return;
        }
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        clusterIds.forEach(clusterId ->
                clusterDaoManager.updateCluster(clusterId, ObClusterStatus.ABANDONED));
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {}

}
