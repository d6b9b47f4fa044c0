/*
 * Runs the upgrade post script for a multi-cluster operation, taking the staged version from a
 * single context key. RemoteSenderTask fills that key for its parallel branch with one element of
 * STAGED_VERSIONS and merges the context into the remote one. It addresses the primary OB cluster
 * and sends a template whose only element is the outer task, which then reads the key back.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import static com.veldevel.ocp.core.task.common.ContextKey.MC_OPERATION_EXEC_UPGRADE_POST_SCRIPT_TASK_STAGED_VERSION;
import static com.veldevel.ocp.core.task.common.ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS;
import static com.veldevel.ocp.core.task.common.ContextKey.PRIMARY_OB_CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.STAGED_VERSIONS;
import static com.veldevel.ocp.core.util.ContextUtils.getContextValue;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradePostScriptTask;

import java.util.Collections;

public class McExecUpgradePostScriptTask extends ExecUpgradePostScriptTask {

    @Override
    public String getStagedVersionStr(Context context) {
        return getContextValue(context,
            ContextKey.MC_OPERATION_EXEC_UPGRADE_POST_SCRIPT_TASK_STAGED_VERSION);
    }

    public static class RemoteSenderTask extends AbstractRemoteClusterTask {

        @Override
        public String getName() {
            return "Remote execute upgrade post script";
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            // The put precedes remote.merge so that the chosen staged version is in current when
            // it is merged.
            current.put(MC_OPERATION_EXEC_UPGRADE_POST_SCRIPT_TASK_STAGED_VERSION,
                    current.getParallelValue(STAGED_VERSIONS.getValue()));
            remote.merge(current);
        }

        @Override
        public Long getObClusterId(Context context, ContextKey contextKey) {
            // The contextKey argument is not read; the result is always the id under
            // PRIMARY_OB_CLUSTER_ID, although getContextKeyOfObClusterIds names the primary id
            // list.
            return context.getLong(PRIMARY_OB_CLUSTER_ID);
        }

        @Override
        public TemplateElements getTemplateElements(Context c) {
            // The single template element is the outer task, so its getStagedVersionStr reads the
            // key set in customizeContext.
            return TemplateElements.builder()
                .name("Execute upgrade post script")
                .elements(Collections.singletonList(
                    TemplateElement.builder()
                        .taskClassName(McExecUpgradePostScriptTask.class.getName())
                        .build())
                ).build();
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return MC_OPERATION_PRIMARY_OB_CLUSTER_IDS;
        }
    }
}
