/*
 * Takes OB clusters out of upgrade mode. run gets an OB cluster id from a subclass, maps it to the
 * OCP cluster id through OcpClusterUtils, and calls UpgradeTaskHelper.endUpgrade. LocalStandby and
 * LocalPrimary parse the id from their parallel branch of the local non-primary or primary id
 * list. Remote reads MC_OPERATION_END_UPGRADE_OB_CLUSTER_ID. Both sender tasks fill that key from
 * their own branch before sending a one-element template that runs Remote on the managing OCP.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.task.business.cluster.EndUpgradeTask;
import com.veldevel.ocp.service.task.business.cluster.helper.UpgradeTaskHelper;
import com.veldevel.ocp.service.task.util.OcpClusterUtils;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class McEndUpgradeTask extends EndUpgradeTask {

    public abstract Long extractObClusterId(Context context);

    @Override
    public Context run(Context c) {
        Long obClusterId = extractObClusterId(c);
        // The extracted value is an OB cluster id, while endUpgrade is given the mapped OCP
        // cluster id.
        Long ocpObClusterId = OcpClusterUtils.nullSafeGetOcpObClusterId(c, obClusterId);

        log.info("end upgrade cluster, id={}", ocpObClusterId);
        UpgradeTaskHelper.endUpgrade(ocpObClusterId);
        return c;
    }

    public static class Remote extends McEndUpgradeTask {

        @Override
        public Long extractObClusterId(Context c) {
            // Set on the sending side by either sender task's customizeContext before the context
            // is merged into the remote one.
            return c.getLong(ContextKey.MC_OPERATION_END_UPGRADE_OB_CLUSTER_ID);
        }
    }

    public static class LocalStandby extends McEndUpgradeTask {
        @Override
        public Long extractObClusterId(Context c) {
            // Long.parseLong throws NumberFormatException when the branch value is missing or not
            // numeric, which fails the task.
            return Long.parseLong(c.getParallelValue(
                    ContextKey.MC_OPERATION_LOCAL_OB_CLUSTER_IDS_EXCLUDE_PRIMARY.getValue()));
        }
    }


    public static class LocalPrimary extends McEndUpgradeTask {

        @Override
        public Long extractObClusterId(Context c) {
            return Long.parseLong(c.getParallelValue(ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS.getValue()));
        }
    }

    public static class RemoteStandbySenderTask extends AbstractRemoteClusterTask {

        @Override
        public TemplateElements getTemplateElements(Context c) {
            return TemplateElements.builder()
                    .name("Standby disable upgrade mode")
                    .elements(Collections.singletonList(
                            TemplateElement.builder().taskClassName(Remote.class.getName()).build()))
                    .build();
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            // Both sender tasks write the same key; they differ only in which id list provides the
            // branch value, here the remote non-primary list.
            current.put(ContextKey.MC_OPERATION_END_UPGRADE_OB_CLUSTER_ID,
                    current.getParallelLong(ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS_EXCLUDE_PRIMARY));
            remote.merge(current);
        }

        @Override
        public String getName() {
            return "Remote standby disable upgrade mode";
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS_EXCLUDE_PRIMARY;
        }
    }

    public static class RemotePrimarySenderTask extends AbstractRemoteClusterTask {

        @Override
        public TemplateElements getTemplateElements(Context c) {
            return TemplateElements.builder()
                    .name("Primary disable upgrade mode")
                    .elements(Collections.singletonList(
                            TemplateElement.builder().taskClassName(Remote.class.getName()).build()))
                    .build();
        }

        @Override
        public String getName() {
            return "Remote primary disable upgrade mode";
        }

        @Override
        public void customizeContext(Context current, Context remote) {
            // Same key as the standby sender, filled from the primary id list so the shared Remote
            // task works for both.
            current.put(ContextKey.MC_OPERATION_END_UPGRADE_OB_CLUSTER_ID,
                    current.getParallelLong(ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS));
            remote.merge(current);
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS;
        }
    }
}
