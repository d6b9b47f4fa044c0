/*
 * Binds the abstract cluster-status update task to a cluster chosen from the context, either
 * locally or remotely. Local and Remote each implement getClusterId by resolving an entity and
 * returning its ID. Local uses the parallel value of the local OB cluster ID key. Remote uses
 * MC_OPERATION_UPDATE_OB_CLUSTER_STATUS_OB_CLUSTER_ID. RemoteSenderTask fills that key from the
 * parallel remote OB cluster ID, merges current into the remote context, and builds a one-task
 * template naming Remote.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.ha.mc.util.McObOperationTaskUtils;
import com.veldevel.ocp.service.task.business.cluster.AbstractUpdateObClusterStatusTask;

import java.util.Arrays;

public abstract class McUpdateObClusterStatusTask extends AbstractUpdateObClusterStatusTask {
    /**
     * The parallel value lets each parallel branch update the status of its own local cluster.
     */
    public static class Local extends McUpdateObClusterStatusTask {
        @Override
        public Long getClusterId(Context context) {
            ObClusterEntity obClusterEntity = McObOperationTaskUtils.nullSafeObClusterFromParallel(context,
                    ContextKey.MC_OPERATION_LOCAL_OB_CLUSTER_IDS);
            return obClusterEntity.getId();
        }
    }

    /**
     * Depends on RemoteSenderTask having set the key before the contexts are merged.
     */
    public static class Remote extends McUpdateObClusterStatusTask {
        @Override
        public Long getClusterId(Context context) {
            ObClusterEntity obClusterEntity = McObOperationTaskUtils.nullSafeObCluster(context,
                    ContextKey.MC_OPERATION_UPDATE_OB_CLUSTER_STATUS_OB_CLUSTER_ID);
            return obClusterEntity.getId();
        }
    }

    public static class RemoteSenderTask extends AbstractRemoteClusterTask {
        @Override
        public String getName() {
            return "Remote update cluster";
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            // Put on current before the merge so the remote Remote task can find it.
            current.put(ContextKey.MC_OPERATION_UPDATE_OB_CLUSTER_STATUS_OB_CLUSTER_ID,
                    current.getParallelValue(getContextKeyOfObClusterIds().getValue()));
            remote.merge(current);
        }

        @Override
        public TemplateElements getTemplateElements(Context c) {
            // The only element is Remote, referenced by class name.
            return TemplateElements.builder().name("Update cluster").elements(
                    Arrays.asList(TemplateElement.builder().taskClassName(Remote.class.getName()).build())).build();
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS;
        }
    }
}
