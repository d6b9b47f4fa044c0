/*
 * Puts OB clusters into upgrade mode by calling UpgradeTaskHelper.beginUpgrade with a cluster
 * entity id. The local work goes through subclasses of McBeginUpgradeTask that differ only in how
 * they find the cluster. Local reads it from the parallel branch of local non-primary ids. Remote
 * reads a single id that RemoteStandbySenderTask stores before sending its one-element template to
 * the managing OCP. For primaries, RemotePrimarySenderTask sends a template that runs
 * PrimaryBeginUpgradeTask split serially over the primary id key, and each of those resolves its
 * cluster from its own branch.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.SplitMethod;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.ha.mc.util.McObOperationTaskUtils;
import com.veldevel.ocp.service.task.business.cluster.BeginUpgradeTask;
import com.veldevel.ocp.service.task.business.cluster.helper.UpgradeTaskHelper;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class McBeginUpgradeTask extends BeginUpgradeTask {

    /**
     * Subclasses decide which context key identifies the cluster to act on.
     */
    public abstract ObClusterEntity getObCluster(Context context);

    @Override
    public Context run(Context c) {
        ObClusterEntity obClusterEntity = getObCluster(c);
        log.info("begin upgrade on cluster, id={}", obClusterEntity.getId());
        // The entity's id, not the OB cluster id from the context, is passed to the helper.
        UpgradeTaskHelper.beginUpgrade(obClusterEntity.getId());
        return c;
    }

    public static class Local extends McBeginUpgradeTask {
        @Override
        public ObClusterEntity getObCluster(Context context) {
            return McObOperationTaskUtils.nullSafeObClusterFromParallel(context,
                    ContextKey.MC_OPERATION_LOCAL_OB_CLUSTER_IDS_EXCLUDE_PRIMARY);
        }
    }


    public static class Remote extends McBeginUpgradeTask {
        @Override
        public ObClusterEntity getObCluster(Context context) {
            // Reads the single id that RemoteStandbySenderTask.customizeContext stores before the
            // template is sent to the remote side.
            return McObOperationTaskUtils.nullSafeObCluster(context,
                    ContextKey.MC_OPERATION_BEGIN_UPGRADE_TASK_OB_CLUSTER_ID);
        }
    }

    /**
     * Extends BeginUpgradeTask directly rather than McBeginUpgradeTask, so it has no getObCluster
     * hook and logs through McBeginUpgradeTask's logger.
     */
    public static class PrimaryBeginUpgradeTask extends BeginUpgradeTask {

        @Override
        public Context run(Context c) {
            ObClusterEntity cluster = McObOperationTaskUtils.nullSafeObClusterFromParallel(c,
                    ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS);
            McBeginUpgradeTask.log.info("begin upgrade on primary cluster, id={}", cluster.getId());
            UpgradeTaskHelper.beginUpgrade(cluster.getId());
            return c;
        }
    }

    public static class RemotePrimarySenderTask extends AbstractRemoteClusterTask {

        @Override
        public String getName() {
            return "Remote primary enable upgrade mode";
        }

        @Override
        public TemplateElements getTemplateElements(Context context) {
            // The single element carries a split key and the SERIAL method, so the remote side
            // receives the primary id list and splits PrimaryBeginUpgradeTask over it one id at a
            // time. The standby template, by contrast, passes one id through the context.
            return TemplateElements.builder()
                    .name("Enable upgrade mode")
                    .elements(Arrays.asList(
                            TemplateElement.builder()
                                    .taskClassName(PrimaryBeginUpgradeTask.class.getName())
                                    .splitKey(getContextKeyOfObClusterIds().getValue())
                                    .splitMethod(SplitMethod.SERIAL)
                                    .build()))
                    .build();
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS;
        }
    }

    public static class RemoteStandbySenderTask extends AbstractRemoteClusterTask {

        @Override
        public void customizeContext(Context current, Context remote) {
            ContextKey contextKey = getContextKeyOfObClusterIds();
            // Takes this branch's id from the remote non-primary list and puts it into current
            // before the merge, so Remote.getObCluster on the other side finds it.
            Long obClusterId = ContextUtils.getContextParallelLongValue(current, contextKey);
            current.put(ContextKey.MC_OPERATION_BEGIN_UPGRADE_TASK_OB_CLUSTER_ID, obClusterId);
            remote.merge(current);
        }

        @Override
        public TemplateElements getTemplateElements(Context context) {
            // No split key is set, so the remote template runs a single Remote task that relies on
            // the id placed by customizeContext.
            return TemplateElements.builder()
                    .name("Enable upgrade mode")
                    .elements(Arrays.asList(
                            TemplateElement.builder()
                                    .taskClassName(Remote.class.getName())
                                    .build()))
                    .build();
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS_EXCLUDE_PRIMARY;
        }

        @Override
        public String getName() {
            return "Remote standby enable upgrade mode";
        }
    }
}
