/*
 * Runs the inherited cluster health checker script for the cluster id found under
 * PRIMARY_CLUSTER_ID. RemoteSenderTask sends a one-element template naming this class to the OCP
 * that manages the cluster selected from the primary id key, using the default customizeContext
 * that copies the whole context.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradeClusterHealthCheckerScriptTask;

import java.util.Arrays;

public class McExecUpgradeClusterHealthCheckerScriptTask extends ExecUpgradeClusterHealthCheckerScriptTask {

    @Override
    public Long getClusterId(Context c) {
        // Reads a fixed key rather than a parallel branch value, so PRIMARY_CLUSTER_ID must
        // already be present in the context that reaches this task.
        return ContextUtils.getContextLongValue(c, ContextKey.PRIMARY_CLUSTER_ID);
    }

    /**
     * customizeContext is not overridden, so no per-branch id key is added; the remote task relies
     * on PRIMARY_CLUSTER_ID arriving in the copied context.
     */
    public static class RemoteSenderTask extends AbstractRemoteClusterTask {

        @Override
        public TemplateElements getTemplateElements(Context c) {
            return TemplateElements.builder()
                    .name("Execute upgrade cluster health checker script")
                    .elements(Arrays.asList(
                            TemplateElement.builder()
                                    .taskClassName(McExecUpgradeClusterHealthCheckerScriptTask.class.getName())
                                    .build()))
                    .build();
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS;
        }

        @Override
        public String getName() {
            return "Remote execute upgrade cluster health checker script";
        }
    }
}
