/*
 * Submits deletion of one observer from a cluster and records the id of the resulting task
 * instance in the context. run reads the cluster and server ids and loads the server record to
 * find its host. It then decides whether host-side operations should be skipped, builds a
 * DeleteObServerRequest and passes it to ServerOperationService.deleteServer. Rollback and cancel
 * do nothing, so this step never reverts a submitted delete.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ServerOperationService;
import com.veldevel.ocp.obops.cluster.param.DeleteObServerRequest;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SubmitDeleteServerTask implements Subtask {

    @Override
    public String getName() {
        return "Submit delete server task";

    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {
        // do nothing when cancel
    }

    @Override
    public Context run(Context context) {
        ServerOperationService serverOperationService = BeanUtils.getBean(ServerOperationService.class);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);

        long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        long serverId = ContextUtils.getContextLongValue(context, ContextKey.SERVER_ID);
        List<Long> skipOperationHostIds = ContextUtils.getContextLongList(context, ContextKey.SKIP_OPERATION_HOST_IDS);
        // The server record is loaded only to learn its host id, because the skip list holds host
        // ids rather than server ids.
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        // For example, if SKIP_OPERATION_HOST_IDS holds 7 and 9 and the server is on host 9, the
        // request is built with skipHostOperation true. A server on host 8 gets false.
        boolean skipHostOperation = skipOperationHostIds.contains(serverEntity.getHostId());

        DeleteObServerRequest request = DeleteObServerRequest.builder()
                .serverId(serverId)
                .skipHostOperation(skipHostOperation)
                .build();

        TaskInstance taskInstance = serverOperationService.deleteServer(clusterId, request);
        long taskInstanceId = taskInstance.getId();

        log.info("successfully submit delete server task, task id: {}", taskInstanceId);

        context.put(ContextKey.WAIT_TASK_INSTANCE_ID.getValue(), Long.toString(taskInstanceId));
        return context;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }
}
