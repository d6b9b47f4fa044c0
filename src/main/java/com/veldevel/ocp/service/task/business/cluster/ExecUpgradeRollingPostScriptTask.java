/*
 * Runs the rolling-upgrade post script on one cluster, taken from the parallel value of
 * STANDBY_FIRST_CLUSTER_IDS, for the target version. It applies only when standby clusters exist
 * and the target's short version is after 2.2.50. In every other case it logs and returns the
 * Context unchanged. Rollback is prohibited and only logs.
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

@Slf4j
public class ExecUpgradeRollingPostScriptTask implements Subtask {
    /**
     * Instance field, unlike the static constants in the other upgrade tasks; it still holds the
     * script file name.
     */
    public final String SCRIPT_NAME = "upgrade_rolling_post.py";

    @Override
    public String getName() {
        return "Execute upgrade rolling post script";
    }

    @Override
    public int getDefaultTimeout() {
        // 1800 seconds, 30 minutes.
        return 60 * 30;
    }

    @Override
    public void cancel() {

    }

    public Long getClusterId(Context context) {
        // Same key as the post-checker task, so both reach clusters in the same order.
        return ContextUtils.getContextParallelLongValue(context, ContextKey.STANDBY_FIRST_CLUSTER_IDS);
    }

    @Override
    public Context run(Context c) {
        Long clusterId = getClusterId(c);
        List<Long> standbyClusterIds = ContextUtils.getContextLongList(c, ContextKey.STANDBY_CLUSTER_IDS);
        String targetVersion = ContextUtils.getContextValue(c, ContextKey.TARGET_VERSION);
        String os = ContextUtils.getContextValue(c, ContextKey.OPERATING_SYSTEM);
        // Validation and the direct-upgrade lookup happen before the standby check, so a null
        // target version fails even when there are no standbys.
        Validate.notNull(targetVersion, "targetVersion is null");
        List<String> directUpgradeVersions = ContextUtils.getContextList(c, ContextKey.DIRECT_UPGRADE_VERSIONS);
        boolean directUpgrade = Optional.ofNullable(directUpgradeVersions)
                .map(t -> t.contains(targetVersion))
                .orElse(false);
        log.info("execute upgrade_rolling_post.py, clusterId={}, version={}", clusterId, targetVersion);
        // A null or empty STANDBY_CLUSTER_IDS list counts as no standby.
        if (CollectionUtils.isEmpty(standbyClusterIds)) {
            log.info("There is no standby, skip {}", SCRIPT_NAME);
            return c;
        }
        ObVersion obVersion = new ObVersion(targetVersion);
        // Only the short version is compared. A target of 3.1.0 runs the script; 2.2.30 is logged
        // and skipped.
        if (ObSdkUtils.versionAfter(obVersion.getShortVersion(), "2.2.50")) {
            UpgradeTaskHelper.runScript(clusterId, targetVersion, os, SCRIPT_NAME, directUpgrade);
        } else {
            log.info("rpm version {} is before 2.2.50, no need to execute {}", obVersion.getShortVersion(), SCRIPT_NAME);
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("do nothing when rollback");
        return c;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
