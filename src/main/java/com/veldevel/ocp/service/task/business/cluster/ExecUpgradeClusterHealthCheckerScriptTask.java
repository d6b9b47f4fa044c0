/*
 * Runs upgrade_cluster_health_checker.py for the cluster in CLUSTER_ID, but only if the target
 * version's short form ranks after 2.2.50. Each skip only logs and returns the context, and
 * rollback only logs. All inputs are read and the version is validated before either skip check.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.business.cluster.helper.UpgradeTaskHelper;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

/**
 * Runs the cluster health checker script when standby clusters exist.
 **/
@Slf4j
public class ExecUpgradeClusterHealthCheckerScriptTask implements Subtask {

    private final String SCRIPT_NAME = "upgrade_cluster_health_checker.py";

    @Override
    public String getName() {
        return "Execute upgrade cluster health checker script";
    }

    @Override
    public int getDefaultTimeout() {
        return 60 * 30;
    }

    @Override
    public void cancel() {

    }

    public Long getClusterId(Context c) {
        return ContextUtils.getContextLongValue(c, ContextKey.CLUSTER_ID);
    }

    @Override
    public Context run(Context c) {
        Long clusterId = getClusterId(c);
        List<Long> standbyClusterIds = ContextUtils.getContextLongList(c, ContextKey.STANDBY_CLUSTER_IDS);
        String targetVersion = ContextUtils.getContextValue(c, ContextKey.TARGET_VERSION);
        String os = ContextUtils.getContextValue(c, ContextKey.OPERATING_SYSTEM);
        // The target version is required even when the task later skips.
        Validate.notNull(targetVersion, "targetVersion is null");

        List<String> directUpgradeVersions = ContextUtils.getContextList(c, ContextKey.DIRECT_UPGRADE_VERSIONS);
        boolean directUpgrade = Optional.ofNullable(directUpgradeVersions).map(t -> t.contains(targetVersion))
                .orElse(false);
        // CollectionUtils.isEmpty treats a null list and an empty list alike, so both skip the
        // script.
        if (CollectionUtils.isEmpty(standbyClusterIds)) {
            log.info("There is no standby, skip {}", SCRIPT_NAME);
            return c;
        }
        ObVersion obVersion = new ObVersion(targetVersion);
        // Compares the short form that ObVersion derives from the target version, not the full
        // string, and runs the script only when ObSdkUtils.versionAfter ranks it later than
        // 2.2.50.
        if (ObSdkUtils.versionAfter(obVersion.getShortVersion(), "2.2.50")) {
            UpgradeTaskHelper.runScript(clusterId, targetVersion, os, SCRIPT_NAME, directUpgrade);
        } else {
            log.info("target version {} is before 2.2.50, no need to execute {}", targetVersion, SCRIPT_NAME);
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

}
