/*
 * Wraps the generic prepare-upgrade cluster task so it can run against either a local cluster or a
 * remote one. Local and Remote differ only in how getClusterId finds the cluster entity. Local
 * reads the parallel value of the local OB cluster ID list. Remote reads a single dedicated
 * context key. RemoteSenderTask fills that key on the current context from the parallel remote OB
 * cluster ID, merges the result into the remote context, and sends a one-element template naming
 * Remote, so the remote side finds the ID where Remote looks for it.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.ha.mc.util.McObOperationTaskUtils;
import com.veldevel.ocp.service.task.business.cluster.PrepareUpgradeClusterTask;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class McPrepareUpgradeClusterTask extends PrepareUpgradeClusterTask {

    /**
     * Resolves the cluster on this side from the parallel value of the local OB cluster ID key,
     * then returns the entity's own ID rather than the OB cluster ID.
     */
    public static class Local extends McPrepareUpgradeClusterTask {
        @Override
        public Long getClusterId(Context context) {
            ObClusterEntity obClusterEntity = McObOperationTaskUtils.nullSafeObClusterFromParallel(context,
                    ContextKey.MC_OPERATION_LOCAL_OB_CLUSTER_IDS);
            return obClusterEntity.getId();
        }
    }

    /**
     * Runs on the remote side and depends on RemoteSenderTask having written
     * MC_OPERATION_PREPARE_UPGRADE_CLUSTER_OB_CLUSTER_ID before the contexts were merged.
     */
    public static class Remote extends McPrepareUpgradeClusterTask {
        @Override
        public Long getClusterId(Context context) {
            ObClusterEntity obClusterEntity = McObOperationTaskUtils.nullSafeObCluster(context,
                    ContextKey.MC_OPERATION_PREPARE_UPGRADE_CLUSTER_OB_CLUSTER_ID);
            return obClusterEntity.getId();
        }
    }

    public static class RemoteSenderTask extends AbstractRemoteClusterTask {
        @Override
        public String getName() {
            return "Remote prepare upgrade cluster";
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            // The key is put on current before the merge, so it is part of what gets merged into
            // the remote context that Remote later reads.
            current.put(ContextKey.MC_OPERATION_PREPARE_UPGRADE_CLUSTER_OB_CLUSTER_ID,
                    current.getParallelValue(getContextKeyOfObClusterIds().getValue()));
            remote.merge(current);
        }

        @Override
        public TemplateElements getTemplateElements(Context c) {
            // The single element names Remote by class name, which ties this sender to the context
            // key Remote reads.
            return TemplateElements.builder().name("Prepare upgrade cluster").elements(
                    Arrays.asList(TemplateElement.builder().taskClassName(Remote.class.getName()).build())).build();
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS;
        }
    }
}
