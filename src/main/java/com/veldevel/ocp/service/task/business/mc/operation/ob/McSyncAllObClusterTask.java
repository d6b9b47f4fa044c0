/*
 * Refreshes OB cluster information on every registered OCP cluster. The local cluster is synced
 * first, in-process. Then a sync request goes to each other OCP cluster that is connectable, and
 * only after all requests are sent does it wait on each one. Sending everything before waiting
 * lets the remote clusters work at the same time. Clusters that are not connectable are skipped
 * with a warning. Each awaited result is checked with ExceptionUtils.unExpected.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.lang.Pair;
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
import com.veldevel.ocp.service.task.business.cluster.SyncAllClusterInfoTask;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McSyncAllObClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Mc sync all ob clusters";
    }

    @Override
    public int getDefaultTimeout() {
        return 10 * 60;
    }

    @Override
    public Context run(Context ctx) {
        // The subtask instance id is passed into every remote sync request built below.
        String subTaskId = ctx.get(ContextKey.SUB_TASK_INSTANCE_ID);

        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);

        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();

        // Filters out the current cluster by id. For example, with clusters 1, 2 and 3 and current
        // cluster 2, remoteOcpList is [1, 3].
        List<OcpCluster> remoteOcpList = ocpClusterManager.getAllOcpClusters().stream()
                .filter(ocp -> !ocp.getId().equals(currentOcpClusterId)).collect(Collectors.toList());

        // The local sync runs to completion before any remote request is sent, so an exception
        // here stops the task before anything goes out.
        syncAllLocalObClusters();

        syncAllRemoteObClusters(subTaskId, remoteOcpList);

        return ctx;
    }

    private void syncAllRemoteObClusters(String subTaskId, List<OcpCluster> remoteOcpList) {
        // With no other OCP clusters, nothing is sent or awaited.
        if (!remoteOcpList.isEmpty()) {

            List<Pair<RemoteCallSender, String>> futures = Lists.newArrayList();

            remoteOcpList.forEach(ocpCluster -> {
                // A cluster that is not connectable gets no request and no entry in futures, so it
                // is never awaited or checked.
                if (ocpCluster.connectable()) {
                    Pair<RemoteCallSender, String> future = syncRemoteObCluster(subTaskId, ocpCluster.getId());
                    futures.add(future);
                } else {
                    log.warn("remote ocp cluster {}:{} is not connectable! skip sync all clusters", ocpCluster.getName(),
                            ocpCluster.getId());
                }
            });

            // Results are awaited one by one in send order, using the sender and uuid that each
            // send returned.
            futures.forEach(future -> {
                RemoteCallSender sender = future.getLeft();
                String uuid = future.getRight();

                boolean success = sender.waitForSuccess(uuid);

                // The check carries the request uuid so a failed remote sync can be traced to its
                // call.
                ExceptionUtils.unExpected(success, ErrorCodes.COMMON_UNEXPECTED,
                        new Object[] {"remote sync cluster failed!", uuid});
            });
        }
    }


    /**
     * Sends one sync request, with the current cluster as caller and executorId as target. It
     * returns the sender together with the id from send, so the caller can wait on that exact
     * request later.
     */
    private Pair<RemoteCallSender, String> syncRemoteObCluster(String subTaskId, Long executorId) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        RemoteCallSender sender = McOperationTaskHelper.getRemoteCallSender(executorId, ocpClusterManager);
        Long callerId = ocpClusterManager.getCurrentOcpClusterId();
        RemoteCallCommonRequest request =
                McOperationTaskHelper.buildSyncObClusterRequest(subTaskId, callerId, executorId);
        return new Pair<>(sender, sender.send(request));
    }

    private void syncAllLocalObClusters() {
        // Runs the single-cluster sync task directly with a new, empty Context, so none of this
        // task's context values reach it.
        SyncAllClusterInfoTask task = new SyncAllClusterInfoTask();
        task.run(new Context());
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
