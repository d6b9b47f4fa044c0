/*
 * Runs upgrade_checker.py through UpgradeTaskHelper.runScript against one cluster of an upgrade.
 * It passes the target version, the operating system and whether the target is a direct upgrade.
 * The cluster id comes from the parallel value of PRIMARY_FIRST_CLUSTER_IDS. Cached connectors for
 * the cluster name are invalidated before the script runs. Rollback only logs.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.service.task.business.cluster.helper.UpgradeTaskHelper;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class ExecUpgradeCheckerScriptTask implements Subtask {

    /**
     * An instance field, not static, so subclasses can see it.
     */
    protected final String SCRIPT_NAME = "upgrade_checker.py";

    @Override
    public String getName() {
        return "Execute upgrade checker script";
    }

    @Override
    public int getDefaultTimeout() {
        return 60 * 30;
    }

    @Override
    public void cancel() {

    }

    public Long getClusterId(Context context) {
        // Read with getContextParallelLongValue, unlike the plain CLUSTER_ID that the sibling
        // checker tasks use.
        return ContextUtils.getContextParallelLongValue(context, ContextKey.PRIMARY_FIRST_CLUSTER_IDS);
    }

    @Override
    public Context run(Context c) {
        Long clusterId = getClusterId(c);
        String targetVersion = ContextUtils.getContextValue(c, ContextKey.TARGET_VERSION);
        Validate.notNull(targetVersion, "targetVersion is null");

        String clusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);
        // Drops the cached connectors held under the cluster name before the script runs.
        ObConnectors.invalidate(clusterName);

        List<String> directUpgradeVersions = ContextUtils.getContextList(c, ContextKey.DIRECT_UPGRADE_VERSIONS);
        boolean directUpgrade = Optional.ofNullable(directUpgradeVersions).map(t -> t.contains(targetVersion))
                .orElse(false);
        log.info("execute upgrade_checker.py, clusterId={}, version={}", clusterId, targetVersion);
        String os = ContextUtils.getContextValue(c, ContextKey.OPERATING_SYSTEM);

        UpgradeTaskHelper.runScript(clusterId, targetVersion, os, SCRIPT_NAME, directUpgrade);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

}
