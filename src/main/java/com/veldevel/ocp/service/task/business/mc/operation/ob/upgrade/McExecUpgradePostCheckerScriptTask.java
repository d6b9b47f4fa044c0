/*
 * Runs the upgrade post-checker script against one OB cluster of a multi-cluster operation, with
 * each subclass choosing where that cluster's id comes from. The run method gets the id from
 * extractObClusterId, invalidates connectors for the cluster name, and looks up the Cluster
 * record. It then calls runScript with that record's id, the target version, the operating system
 * and a direct-upgrade flag, unless the target is below START_POST_CHECK_VERSION. Sender tasks
 * copy their parallel branch's id into a single key, merge it into the remote context, and send a
 * template naming Remote so the remote side reads that key.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import static com.veldevel.ocp.core.task.common.ContextKey.CLUSTER_NAME;
import static com.veldevel.ocp.core.task.common.ContextKey.MC_OPERATION_EXEC_UPGRADE_POST_CHECKER_SCRIPT_OB_CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS;
import static com.veldevel.ocp.core.task.common.ContextKey.MC_OPERATION_REMOTE_OB_CLUSTER_IDS_EXCLUDE_PRIMARY;
import static com.veldevel.ocp.core.util.ContextUtils.getContextList;
import static com.veldevel.ocp.core.util.ContextUtils.getContextValue;
import static com.veldevel.ocp.service.task.business.cluster.helper.UpgradeTaskHelper.runScript;

import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradePostCheckerScriptTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public abstract class McExecUpgradePostCheckerScriptTask extends ExecUpgradePostCheckerScriptTask {

    /**
     * Supplies the OB cluster id that run pairs with CLUSTER_NAME for the cluster lookup; each
     * concrete subclass reads it from a different context key.
     */
    public abstract Long extractObClusterId(Context context);

    @Override
    public Context run(Context c) {
        Long obClusterId = extractObClusterId(c);
        String obClusterName = getContextValue(c, CLUSTER_NAME);
        String os = getContextValue(c, ContextKey.OPERATING_SYSTEM);

        // Invalidates the connectors registered under this cluster name before the lookup and the
        // script run.
        ObConnectors.invalidate(obClusterName);

        ClusterService clusterService = BeanUtils.getBean(ClusterService.class);
        Cluster obCluster = clusterService.nullSafeGetClusterByNameAndObClusterId(obClusterName, obClusterId);
        // The script is addressed by this Cluster record id, not by the OB cluster id returned by
        // the hook.
        Long clusterId = obCluster.getId();

        String targetVersion = getContextValue(c, ContextKey.TARGET_VERSION);
        // Validate.notNull throws NullPointerException with this message when TARGET_VERSION is
        // absent, so no script runs without a target.
        Validate.notNull(targetVersion, "targetVersion is null");

        List<String> directUpgradeVersions = getContextList(c, ContextKey.DIRECT_UPGRADE_VERSIONS);

        // True only when the list exists and holds the exact target string: with
        // DIRECT_UPGRADE_VERSIONS ["3.1.0", "3.2.0"] and target "3.2.0" it is true, while a
        // missing list or a target of "3.2.1" gives false.
        boolean directUpgrade = Optional.ofNullable(directUpgradeVersions).map(t -> t.contains(targetVersion))
                .orElse(false);

        ObVersion destVersion = new ObVersion(targetVersion);
        // Targets that compare below START_POST_CHECK_VERSION only log and return the context
        // unchanged; equal or later targets run upgrade_post_checker.py.
        if (destVersion.compareTo(new ObVersion(START_POST_CHECK_VERSION)) < 0) {
            log.info("no upgrade post checker before version {}, current version {}", START_POST_CHECK_VERSION,
                destVersion);
        } else {
            runScript(clusterId, targetVersion, os, "upgrade_post_checker.py", directUpgrade);
        }
        return c;
    }

    /**
     * Runs on the receiving side of the sender tasks below and reads the single id key that their
     * customizeContext fills.
     */
    public static class Remote extends McExecUpgradePostCheckerScriptTask {

        @Override
        public Long extractObClusterId(Context context) {
            return ContextUtils.getContextLongValue(context,
                ContextKey.MC_OPERATION_EXEC_UPGRADE_POST_CHECKER_SCRIPT_OB_CLUSTER_ID);
        }
    }

    public static class LocalStandby extends McExecUpgradePostCheckerScriptTask {

        @Override
        public Long extractObClusterId(Context context) {
            // Takes the value assigned to this parallel branch from the local id list that leaves
            // out the primary.
            return ContextUtils.getContextParallelLongValue(context,
                ContextKey.MC_OPERATION_LOCAL_OB_CLUSTER_IDS_EXCLUDE_PRIMARY);
        }
    }

    public static class LocalPrimary extends McExecUpgradePostCheckerScriptTask {

        @Override
        public Long extractObClusterId(Context context) {
            return ContextUtils.getContextParallelLongValue(context,
                ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS);
        }
    }

    public abstract static class RemoteExecUpgradePostCheckerScriptTask extends AbstractRemoteClusterTask {

        @Override
        public void customizeContext(Context current, Context remote) {
            // The put comes before remote.merge so that this branch's id is already in current
            // when current is merged into the remote context.
            current.put(MC_OPERATION_EXEC_UPGRADE_POST_CHECKER_SCRIPT_OB_CLUSTER_ID,
                current.getParallelValue(getContextKeyOfObClusterIds().getValue()));
            remote.merge(current);
        }

        @Override
        public TemplateElements getTemplateElements(Context context) {
            List<TemplateElement> templateElementList = new ArrayList<>();
            // The template has one element, the Remote subclass, for both standby and primary
            // senders.
            templateElementList.add(new TemplateElement(Remote.class.getName()));
            return TemplateElements.builder()
                .name(getName())
                .elements(templateElementList)
                .build();
        }
    }

    public static class RemoteStandbySenderTask extends RemoteExecUpgradePostCheckerScriptTask {

        @Override
        public String getName() {
            return "Remote standby execute upgrade post checker script";
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return MC_OPERATION_REMOTE_OB_CLUSTER_IDS_EXCLUDE_PRIMARY;
        }
    }

    public static class RemotePrimarySenderTask extends RemoteExecUpgradePostCheckerScriptTask {

        @Override
        public String getName() {
            return "Remote primary execute upgrade post checker script";
        }

        @Override
        public ContextKey getContextKeyOfObClusterIds() {
            return MC_OPERATION_PRIMARY_OB_CLUSTER_IDS;
        }
    }
}
