/*
 * Builds the remote template that upgrades a cluster zone by zone. getTemplateElements reads the
 * upgrade mode, freeze flag and zone order from the context. It resolves the target cluster from
 * the parallel value of getContextKeyOfObClusterIds, has MultiZoneOperationHelper add the zone
 * upgrade steps to a TemplateBuilder, and converts the result into template elements. A
 * set-cluster-context element goes first. The base class targets standby clusters with the
 * RemoteStandby context task. RemotePrimary reuses the whole build, swapping only the cluster ID
 * key and the context task.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.constant.ob.cluster.UpgradeMode;
import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.ha.mc.util.McObOperationTaskUtils;
import com.veldevel.ocp.service.helper.MultiZoneOperationHelper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class RemoteUpgradeStandbyObClusterTask extends AbstractRemoteClusterTask {

    /**
     * Hook that RemotePrimary overrides, so the element prepended in getTemplateElements depends
     * on the subclass.
     */
    public TemplateElement getSetClusterContextTask() {
        return new TemplateElement(McSetClusterContextTask.RemoteStandby.class.getName());
    }

    @Override
    public TemplateElements getTemplateElements(Context context) {
        String upgradeModeVal = ContextUtils.getContextValue(context, ContextKey.UPGRADE_MODE);
        // An empty or missing value falls back to UpgradeMode.defaultVal(); any other value must
        // be accepted by fromValue.
        UpgradeMode upgradeMode = StringUtils.isEmpty(upgradeModeVal) ? UpgradeMode.defaultVal()
                : UpgradeMode.fromValue(upgradeModeVal);
        Boolean freezeServer = ContextUtils.getContextBooleanValue(context, ContextKey.FREEZE_SERVER);
        List<String> zoneOrder = ContextUtils.getContextList(context, ContextKey.UPGRADE_ZONE_ORDER);
        // The key comes from the overridable getContextKeyOfObClusterIds, so standby and primary
        // variants pick their cluster from different ID lists.
        ObClusterEntity obClusterEntity = McObOperationTaskUtils.nullSafeObClusterFromParallel(context,
                getContextKeyOfObClusterIds());
        log.debug("obClusterEntity={}", obClusterEntity);
        TemplateBuilder templateBuilder = new TemplateBuilder();
        // The helper adds the zone upgrade steps to templateBuilder, using the mode, freeze flag
        // and zone order read above.
        MultiZoneOperationHelper.buildUpgradeZoneTemplate(obClusterEntity, templateBuilder,
                context, upgradeMode, freezeServer, zoneOrder);
        Template template = templateBuilder.build();
        TemplateElements templateElements = TemplateElements.fromTemplate("Upgrade cluster", template);
        // the cluster context must be set before any upgrade step runs
        templateElements.getElements().add(0, getSetClusterContextTask());
        return templateElements;
    }

    /**
     * Covers remote OB clusters other than the primary.
     */
    @Override
    public ContextKey getContextKeyOfObClusterIds() {
        return ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS_EXCLUDE_PRIMARY;
    }

    @Override
    public String getName() {
        return "Remote upgrade cluster";
    }

    /**
     * Builds the same upgrade template for the primary. Only the cluster ID key and the context
     * task differ.
     */
    public static class RemotePrimary extends RemoteUpgradeStandbyObClusterTask {
        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS;
        }

        /**
         * Prepends McSetClusterContextTask.Primary, which also copies the primary cluster ID into
         * CLUSTER_ID.
         */
        @Override
        public TemplateElement getSetClusterContextTask() {
            return new TemplateElement(McSetClusterContextTask.Primary.class.getName());
        }
    }
}
