/*
 * Runs upgrade_rolling_pre.py for one cluster of a multi-cluster upgrade, but only for targets
 * whose short version versionAfter places after 2.2.50. Subclasses supply the cluster id passed to
 * runScript: Primary reads PRIMARY_CLUSTER_ID, and LocalStandby resolves the OB cluster entity for
 * its parallel branch of the local id list. RemoteStandby resolves the entity named by a single
 * key. RemoteStandbySenderTask fills that key from its branch of the remote id list before
 * merging. RemotePrimarySenderTask keeps the inherited context handling and sends a template that
 * runs Primary.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import static com.veldevel.ocp.core.task.common.ContextKey.MC_OPERATION_EXEC_UPGRADE_ROLLING_PRE_SCRIPT_OB_CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.MC_OPERATION_LOCAL_OB_CLUSTER_IDS_EXCLUDE_PRIMARY;
import static com.veldevel.ocp.core.task.common.ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS_EXCLUDE_PRIMARY;
import static com.veldevel.ocp.core.task.common.ContextKey.PRIMARY_OB_CLUSTER_ID;
import static com.veldevel.ocp.core.util.ContextUtils.getContextList;
import static com.veldevel.ocp.core.util.ContextUtils.getContextLongValue;
import static com.veldevel.ocp.core.util.ContextUtils.getContextValue;
import static com.veldevel.ocp.obsdk.util.ObSdkUtils.versionAfter;
import static com.veldevel.ocp.service.task.business.cluster.helper.UpgradeTaskHelper.runScript;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.ha.mc.util.McObOperationTaskUtils;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradeRollingPreScriptTask;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public abstract class McExecUpgradeRollingPreScriptTask extends ExecUpgradeRollingPreScriptTask {

    /**
     * Redeclared abstract so that each nested task states where its id comes from; run calls it
     * only on the path that executes the script.
     */
    @Override
    public abstract Long getClusterId(Context context);

    @Override
    public Context run(Context c) {
        String targetVersion = getContextValue(c, ContextKey.TARGET_VERSION);
        String os = getContextValue(c, ContextKey.OPERATING_SYSTEM);
        // Throws NullPointerException when TARGET_VERSION is missing, after the operating system
        // is read but before any version parsing.
        Validate.notNull(targetVersion, "targetVersion is null");
        List<String> directUpgradeVersions = getContextList(c, ContextKey.DIRECT_UPGRADE_VERSIONS);
        // Exact string match: ["3.1.2"] with target "3.1.2" gives true, while a null list gives
        // false.
        boolean directUpgrade = Optional.ofNullable(directUpgradeVersions).map(t -> t.contains(targetVersion))
            .orElse(false);
        ObVersion obVersion = new ObVersion(targetVersion);
        // Only the short form of targetVersion is compared with 2.2.50; when versionAfter does not
        // accept it, the task only logs and returns the context unchanged.
        if (versionAfter(obVersion.getShortVersion(), "2.2.50")) {
            runScript(getClusterId(c), targetVersion, os, "upgrade_rolling_pre.py", directUpgrade);
        } else {
            log.info("target version {} is before 2.2.50, no need to execute {}",
                targetVersion, "upgrade_rolling_pre.py");
        }
        return c;
    }

    public static class Primary extends McExecUpgradeRollingPreScriptTask {

        @Override
        public Long getClusterId(Context c) {
            // Reads PRIMARY_CLUSTER_ID, a different key from the PRIMARY_OB_CLUSTER_ID that
            // RemotePrimarySenderTask names.
            return getContextLongValue(c, ContextKey.PRIMARY_CLUSTER_ID);
        }
    }

    public static class LocalStandby extends McExecUpgradeRollingPreScriptTask {

        @Override
        public Long getClusterId(Context c) {
            // The branch value is first resolved to an ObClusterEntity, and that entity's id is
            // returned.
            ObClusterEntity obClusterEntity = McObOperationTaskUtils.nullSafeObClusterFromParallel(c,
                MC_OPERATION_LOCAL_OB_CLUSTER_IDS_EXCLUDE_PRIMARY);
            return obClusterEntity.getId();
        }
    }

    public static class RemoteStandby extends McExecUpgradeRollingPreScriptTask {

        @Override
        public Long getClusterId(Context c) {
            // Resolves the single key that RemoteStandbySenderTask.customizeContext fills before
            // the merge.
            ObClusterEntity obClusterEntity = McObOperationTaskUtils.nullSafeObCluster(c,
                ContextKey.MC_OPERATION_EXEC_UPGRADE_ROLLING_PRE_SCRIPT_OB_CLUSTER_ID);
            return obClusterEntity.getId();
        }
    }

    public static class RemotePrimarySenderTask extends AbstractRemoteClusterTask {

        @Override
        public String getName() {
            return "Remote primary execute upgrade rolling pre script";
        }

        @Override
        public Long getObClusterId(Context context, ContextKey contextKey) {
            // Returns the value under whatever key it is given, whereas the post and pre script
            // senders in this package hard-code PRIMARY_OB_CLUSTER_ID.
            return context.getLong(contextKey);
        }

        @Override
        public TemplateElements getTemplateElements(Context c) {
            return TemplateElements.builder()
                .name("Execute upgrade rolling pre script")
                .elements(Arrays.asList(
                    TemplateElement.builder()
                        .taskClassName(Primary.class.getName())
                        .build())
                ).build();
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return PRIMARY_OB_CLUSTER_ID;
        }
    }

    public static class RemoteStandbySenderTask extends AbstractRemoteClusterTask {

        @Override
        public String getName() {
            return "Remote standby execute upgrade rolling pre script";
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            ContextKey contextKey = getContextKeyOfObClusterIds();
            // Set before the merge so that the remote RemoteStandby task finds this branch's id
            // under the single key.
            current.put(MC_OPERATION_EXEC_UPGRADE_ROLLING_PRE_SCRIPT_OB_CLUSTER_ID,
                current.getParallelValue(contextKey.getValue()));
            remote.merge(current);
        }

        @Override
        public TemplateElements getTemplateElements(Context c) {
            return TemplateElements.builder()
                .name("Execute upgrade rolling pre script")
                .elements(Arrays.asList(
                    TemplateElement.builder()
                        .taskClassName(RemoteStandby.class.getName())
                        .build())
                ).build();
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return MC_OPERATION_REMOTE_OB_CLUSTER_IDS_EXCLUDE_PRIMARY;
        }
    }
}
