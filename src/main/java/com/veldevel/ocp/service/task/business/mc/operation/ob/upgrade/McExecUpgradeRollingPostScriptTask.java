/*
 * Runs upgrade_rolling_post.py for one OB cluster in a multi-cluster operation, with no
 * target-version gate. The run method gets the id from extractObClusterId and maps it to the
 * OCP-side cluster id with OcpClusterUtils.nullSafeGetOcpObClusterId. It then validates
 * TARGET_VERSION, derives the direct-upgrade flag and calls runScript. Remote reads a single key,
 * while LocalStandby and LocalPrimary parse their parallel branch value. The two sender tasks fill
 * that single key from a parallel id list, merge into the remote context, and send a template that
 * runs Remote.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import static com.veldevel.ocp.core.task.common.ContextKey.MC_OPERATION_EXEC_UPGRADE_ROLLING_POST_SCRIPT_OB_CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.MC_OPERATION_LOCAL_OB_CLUSTER_IDS_EXCLUDE_PRIMARY;
import static com.veldevel.ocp.core.task.common.ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS;
import static com.veldevel.ocp.core.task.common.ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS_EXCLUDE_PRIMARY;
import static com.veldevel.ocp.core.util.ContextUtils.getContextList;
import static com.veldevel.ocp.core.util.ContextUtils.getContextValue;
import static com.veldevel.ocp.service.task.business.cluster.helper.UpgradeTaskHelper.runScript;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradeRollingPostScriptTask;
import com.veldevel.ocp.service.task.util.OcpClusterUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public abstract class McExecUpgradeRollingPostScriptTask extends ExecUpgradeRollingPostScriptTask {

    protected abstract Long extractObClusterId(Context context);

    @Override
    public Context run(Context c) {
        Long obClusterId = extractObClusterId(c);
        // runScript receives this mapped id, not the raw OB cluster id returned by the hook.
        Long ocpObClusterId = OcpClusterUtils.nullSafeGetOcpObClusterId(c, obClusterId);
        String os = getContextValue(c, ContextKey.OPERATING_SYSTEM);
        String targetVersion = getContextValue(c, ContextKey.TARGET_VERSION);
        // Throws NullPointerException with this message when TARGET_VERSION is missing, before the
        // direct-upgrade check or the script.
        Validate.notNull(targetVersion, "targetVersion is null");

        List<String> directUpgradeVersions = getContextList(c, ContextKey.DIRECT_UPGRADE_VERSIONS);

        // Exact string match: DIRECT_UPGRADE_VERSIONS ["4.0.0"] with target "4.0.0" gives true,
        // and a null list gives false.
        boolean directUpgrade = Optional.ofNullable(directUpgradeVersions).map(t -> t.contains(targetVersion))
                .orElse(false);
        runScript(ocpObClusterId, targetVersion, os, "upgrade_rolling_post.py", directUpgrade);
        return c;
    }

    public static class Remote extends McExecUpgradeRollingPostScriptTask {

        @Override
        protected Long extractObClusterId(Context c) {
            // Reads the key that the sender tasks' customizeContext writes.
            return c.getLong(MC_OPERATION_EXEC_UPGRADE_ROLLING_POST_SCRIPT_OB_CLUSTER_ID);
        }
    }

    public static class LocalStandby extends McExecUpgradeRollingPostScriptTask {

        @Override
        protected Long extractObClusterId(Context c) {
            // The parallel value is a string; Long.parseLong throws NumberFormatException when it
            // is null or not a plain decimal such as "1024".
            return Long.parseLong(c.getParallelValue(MC_OPERATION_LOCAL_OB_CLUSTER_IDS_EXCLUDE_PRIMARY.getValue()));
        }
    }

    public static class LocalPrimary extends McExecUpgradeRollingPostScriptTask {

        @Override
        protected Long extractObClusterId(Context c) {
            return Long.parseLong(c.getParallelValue(MC_OPERATION_PRIMARY_OB_CLUSTER_IDS.getValue()));
        }
    }

    public static class RemoteStandbySenderTask extends AbstractRemoteClusterTask {

        @Override
        public String getName() {
            return "Remote standby execute upgrade rolling post script";
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            // Placed into current before the merge so that this branch's id travels with the
            // merged context.
            current.put(MC_OPERATION_EXEC_UPGRADE_ROLLING_POST_SCRIPT_OB_CLUSTER_ID,
                    current.getParallelLong(getContextKeyOfObClusterIds()));
            remote.merge(current);
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return MC_OPERATION_REMOTE_OB_CLUSTER_IDS_EXCLUDE_PRIMARY;
        }

        @Override
        public TemplateElements getTemplateElements(Context c) {
            // Both senders name Remote as the only element, so the remote side always reads
            // MC_OPERATION_EXEC_UPGRADE_ROLLING_POST_SCRIPT_OB_CLUSTER_ID.
            return TemplateElements.builder()
                    .name("Standby execute upgrade rolling post script")
                    .elements(Arrays.asList(
                            TemplateElement.builder().taskClassName(Remote.class.getName()).build())
                    ).build();
        }
    }

    public static class RemotePrimarySenderTask extends AbstractRemoteClusterTask {

        @Override
        public TemplateElements getTemplateElements(Context c) {
            return TemplateElements.builder()
                    .name("Primary execute upgrade rolling post script")
                    .elements(Arrays.asList(
                            TemplateElement.builder().taskClassName(Remote.class.getName()).build())
                    ).build();
        }

        @Override
        public String getName() {
            return "Remote primary execute upgrade rolling post script";
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            // Unlike the standby sender, this writes the id straight into the remote context and
            // then merges current into it.
            remote.put(MC_OPERATION_EXEC_UPGRADE_ROLLING_POST_SCRIPT_OB_CLUSTER_ID,
                    current.getParallelLong(getContextKeyOfObClusterIds()));
            remote.merge(current);
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return MC_OPERATION_PRIMARY_OB_CLUSTER_IDS;
        }
    }

}
