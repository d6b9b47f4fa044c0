/*
 * Describes a remote cluster task whose template has a single step, UpgradeVirtualSchemaTask,
 * under the template name "Upgrade virtual schema", and which reads its target ob cluster ids from
 * the primary ob cluster ids context key.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.task.business.cluster.UpgradeVirtualSchemaTask;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoteUpgradeVirtualSchemaTask extends AbstractRemoteClusterTask {
    @Override
    public String getName() {
        return "Remote Upgrade virtual schema";
    }

    @Override
    public TemplateElements getTemplateElements(Context context) {
        // The one template element names the step by the fully qualified class name of
        // UpgradeVirtualSchemaTask, not by an instance.
        return TemplateElements.builder().name("Upgrade virtual schema")
                .elements(Arrays.asList(TemplateElement.builder()
                        .taskClassName(UpgradeVirtualSchemaTask.class.getName())
                        .build()))
                .build();
    }

    @Override
    public ContextKey getContextKeyOfObClusterIds() {
        return ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS;
    }
}
