/*
 * Deletes the upgrade files of one OB cluster through ClusterUpgradeService. The cluster is found
 * by the context's cluster name together with an OB cluster id that each subclass extracts. Local
 * takes the id from its parallel branch of local ids. Remote reads a single key that
 * RemoteSenderTask fills from its own branch of remote ids before sending a one-element template
 * to the managing OCP. Rollback only logs, and the timeout is five minutes.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.ClusterUpgradeService;
import com.veldevel.ocp.obops.cluster.model.Cluster;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class McCleanUpgradeFilesTask implements Subtask {

    @Override
    public int getDefaultTimeout() {
        // Five minutes, which is 300 seconds.
        return 5 * 60;
    }

    @Override
    public void cancel() {


    }

    @Override
    public String getName() {
        return "Clean upgrade files";
    }

    public abstract Long getObClusterId(Context context);

    @Override
    public Context run(Context c) {
        // Both services are looked up from the bean container on each run instead of being
        // injected.
        ClusterUpgradeService upgradeService = BeanUtils.getBean(ClusterUpgradeService.class);
        ClusterService clusterService = BeanUtils.getBean(ClusterService.class);
        String obClusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);
        Long obClusterId = getObClusterId(c);
        // The lookup needs both the name and the OB cluster id. The cluster's own id, not the OB
        // cluster id, is then passed to cleanUpgradeFiles.
        Cluster obCluster = clusterService.nullSafeGetClusterByNameAndObClusterId(obClusterName, obClusterId);
        upgradeService.cleanUpgradeFiles(obCluster.getId());
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("do nothing when rollback");
        return c;
    }

    public static class Local extends McCleanUpgradeFilesTask {

        @Override
        public Long getObClusterId(Context context) {
            return ContextUtils.getContextParallelLongValue(context, ContextKey.MC_OPERATION_LOCAL_OB_CLUSTER_IDS);
        }
    }

    public static class Remote extends McCleanUpgradeFilesTask {
        @Override
        public Long getObClusterId(Context context) {
            // Reads the single id that RemoteSenderTask.customizeContext places before sending.
            return ContextUtils.getContextLongValue(context,
                    ContextKey.MC_OPERATION_CLEAN_UPGRADE_FILES_TASK_OB_CLUSTER_ID);
        }
    }

    public static class RemoteSenderTask extends AbstractRemoteClusterTask {

        @Override
        public String getName() {
            return "Remote clean upgrade files";
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS;
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            // Copies this branch's value from the remote id list into the key that
            // Remote.getObClusterId reads. It must happen before the merge so the remote context
            // contains it.
            current.put(ContextKey.MC_OPERATION_CLEAN_UPGRADE_FILES_TASK_OB_CLUSTER_ID,
                    current.getParallelValue(getContextKeyOfObClusterIds().getValue()));
            remote.merge(current);
        }

        @Override
        public TemplateElements getTemplateElements(Context context) {
            List<TemplateElement> templateElementList = new ArrayList<>();
            // A single element with no split settings, so the remote side runs one Remote task;
            // the template reuses getName as its name.
            templateElementList.add(new TemplateElement(Remote.class.getName()));
            return TemplateElements.builder()
                    .name(getName())
                    .elements(templateElementList)
                    .build();
        }
    }

}
