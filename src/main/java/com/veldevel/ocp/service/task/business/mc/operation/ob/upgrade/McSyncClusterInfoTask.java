/*
 * Triggers ClusterSyncService.syncClusterInfo for a cluster chosen from the context, locally or
 * remotely. Local uses the parallel value of MC_OPERATION_LOCAL_CLUSTER_IDS directly as the
 * cluster ID. Remote has only an OB cluster ID, so it first looks up the matching entity by
 * cluster name plus OB cluster ID in ClusterDaoManager, then syncs by that entity's ID.
 * RemoteSenderTask writes MC_OPERATION_SYNC_CLUSTER_INFO_TASK_OB_CLUSTER_ID from the parallel
 * remote OB cluster ID, merges current into remote, and sends a template containing only Remote.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;
import com.veldevel.ocp.service.task.business.cluster.SyncClusterInfoTask;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class McSyncClusterInfoTask extends SyncClusterInfoTask {
    public static class Local extends McSyncClusterInfoTask {
        @Override
        public Context run(Context c) {
            // This key holds cluster IDs, not OB cluster IDs, so no entity lookup or conversion is
            // needed before syncing.
            Long clusterId = ContextUtils.getContextParallelLongValue(c,
                    ContextKey.MC_OPERATION_LOCAL_CLUSTER_IDS);
            ClusterSyncService clusterSyncService = BeanUtils.getBean(ClusterSyncService.class);
            clusterSyncService.syncClusterInfo(clusterId);
            return c;
        }
    }

    public static class Remote extends McSyncClusterInfoTask {
        @Override
        public Context run(Context c) {
            // Reads the key that RemoteSenderTask.customizeContext places on the context before
            // the merge.
            Long obClusterId = ContextUtils.getContextLongValue(c,
                    ContextKey.MC_OPERATION_SYNC_CLUSTER_INFO_TASK_OB_CLUSTER_ID);
            String clusterName = c.get(ContextKey.CLUSTER_NAME);
            ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
            // Both the name and the OB cluster ID must match. If no entity is found,
            // NotFoundException is thrown with OB_CLUSTER_NAME_ID_NOT_FOUND and both values, and
            // no sync happens.
            ObClusterEntity clusterEntity = clusterDaoManager.getByNameAndObClusterId(clusterName, obClusterId)
                    .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CLUSTER_NAME_ID_NOT_FOUND,
                            clusterName, obClusterId));
            ClusterSyncService clusterSyncService = BeanUtils.getBean(ClusterSyncService.class);
            // Syncs by the entity's own ID, not by the OB cluster ID read from the context.
            clusterSyncService.syncClusterInfo(clusterEntity.getId());
            return c;
        }
    }

    public static class RemoteSenderTask extends AbstractRemoteClusterTask {
        @Override
        public String getName() {
            return "Remote sync cluster info";
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS;
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            // Writing to current before merging puts the ID into the remote context under the key
            // Remote reads.
            current.put(ContextKey.MC_OPERATION_SYNC_CLUSTER_INFO_TASK_OB_CLUSTER_ID,
                    current.getParallelValue(getContextKeyOfObClusterIds().getValue()));
            remote.merge(current);
        }

        @Override
        public TemplateElements getTemplateElements(Context context) {
            List<TemplateElement> templateElementList = new ArrayList<>();
            templateElementList.add(new TemplateElement(Remote.class.getName()));
            // The template is named from getName, so it reads "Remote sync cluster info", and it
            // holds only the Remote task.
            return TemplateElements.builder()
                    .name(this.getName())
                    .elements(templateElementList)
                    .build();
        }
    }
}
