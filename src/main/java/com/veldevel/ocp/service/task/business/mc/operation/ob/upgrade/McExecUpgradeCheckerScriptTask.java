/*
 * Runs the upgrade_checker.py script against one OB cluster for the target version from the
 * context. Local finds the cluster from its parallel branch of local ids. Remote finds it from a
 * single key that RemoteSenderTask fills from its branch of remote ids before sending a
 * one-element template to the managing OCP. Whether the upgrade is direct is derived from the
 * context's list of direct-upgrade versions.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.ha.mc.util.McObOperationTaskUtils;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradeCheckerScriptTask;
import com.veldevel.ocp.service.task.business.cluster.helper.UpgradeTaskHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.Validate;

public abstract class McExecUpgradeCheckerScriptTask extends ExecUpgradeCheckerScriptTask {

    public abstract ObClusterEntity getObCluster(Context c);

    @Override
    public Context run(Context c) {
        ObClusterEntity obClusterEntity = getObCluster(c);
        String targetVersion = ContextUtils.getContextValue(c, ContextKey.TARGET_VERSION);
        String os = ContextUtils.getContextValue(c, ContextKey.OPERATING_SYSTEM);
        // Only the target version is required; the operating system value is passed on as read.
        Validate.notNull(targetVersion, "targetVersion is null");
        List<String> directUpgradeVersions = ContextUtils.getContextList(c, ContextKey.DIRECT_UPGRADE_VERSIONS);
        // This is true only when the list exists and contains the target version exactly. For
        // example, with list [a, b], target b gives true and target c gives false; a missing list
        // gives false.
        boolean directUpgrade = Optional.ofNullable(directUpgradeVersions)
                .map(t -> t.contains(targetVersion)).orElse(false);
        // The entity's id, not the OB cluster id, selects the cluster the script runs for.
        UpgradeTaskHelper.runScript(obClusterEntity.getId(), targetVersion, os, "upgrade_checker.py", directUpgrade);
        return c;
    }

    public static class Local extends McExecUpgradeCheckerScriptTask {

        @Override
        public ObClusterEntity getObCluster(Context c) {
            return McObOperationTaskUtils.nullSafeObClusterFromParallel(c,
                    ContextKey.MC_OPERATION_LOCAL_OB_CLUSTER_IDS);
        }
    }

    public static class Remote extends McExecUpgradeCheckerScriptTask {

        @Override
        public ObClusterEntity getObCluster(Context c) {
            return McObOperationTaskUtils.nullSafeObCluster(c,
                    ContextKey.MC_OPERATION_EXEC_UPGRADE_CHECKER_SCRIPT_OB_CLUSTER_ID);
        }
    }

    public static class RemoteSenderTask extends AbstractRemoteClusterTask {
        @Override
        public String getName() {
            return "Remote execute upgrade checker script";
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            ContextKey contextKey = getContextKeyOfObClusterIds();
            // Copies this branch's id from the remote list into the key that Remote.getObCluster
            // reads. It must run before the merge so the remote context carries it.
            current.put(ContextKey.MC_OPERATION_EXEC_UPGRADE_CHECKER_SCRIPT_OB_CLUSTER_ID,
                    current.getParallelValue(contextKey.getValue()));
            remote.merge(current);
        }

        @Override
        public TemplateElements getTemplateElements(Context context) {
            return TemplateElements.builder()
                    .name("Execute upgrade checker script")
                    .elements(Arrays.asList(
                            TemplateElement.builder()
                                    .taskClassName(Remote.class.getName())
                                    .build()))
                    .build();
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS;
        }
    }
}
