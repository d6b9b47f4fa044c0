/*
 * Runs the post-upgrade checker script on one cluster as a step of an upgrade task, with every
 * input read from the shared task Context. The cluster id is the parallel value of
 * STANDBY_FIRST_CLUSTER_IDS. Cached connectors for the cluster name are invalidated before
 * anything else is decided. Targets below START_POST_CHECK_VERSION only log; all others go to
 * UpgradeTaskHelper.runScript. Rollback and cancel do nothing.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.service.task.business.cluster.helper.UpgradeTaskHelper;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class ExecUpgradePostCheckerScriptTask implements Subtask {

    // version before 2.1.0 no post check script
    public static String START_POST_CHECK_VERSION = "2.1.0";
    /**
     * Script file name handed to UpgradeTaskHelper.runScript.
     */
    public static final String SCRIPT_NAME = "upgrade_post_checker.py";

    @Override
    public String getName() {
        return "Execute upgrade post checker script";
    }

    @Override
    public int getDefaultTimeout() {
        // 1800 seconds, i.e. 30 minutes.
        return 1800;
    }

    @Override
    public void cancel() {

    }

    public Long getClusterId(Context context) {
        // Reads the parallel value of STANDBY_FIRST_CLUSTER_IDS, not a single CLUSTER_ID entry.
        return ContextUtils.getContextParallelLongValue(context, ContextKey.STANDBY_FIRST_CLUSTER_IDS);
    }

    @Override
    public Context run(Context c) {
        Long clusterId = getClusterId(c);
        String targetVersion = ContextUtils.getContextValue(c, ContextKey.TARGET_VERSION);
        String os = ContextUtils.getContextValue(c, ContextKey.OPERATING_SYSTEM);
        // Only the target version is checked; a null cluster id, OS or cluster name is passed on
        // as is.
        Validate.notNull(targetVersion, "targetVersion is null");
        String clusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);
        // Runs before the script, so later connections for this cluster name are not served from
        // invalidated entries.
        ObConnectors.invalidate(clusterName);
        List<String> directUpgradeVersions = ContextUtils.getContextList(c, ContextKey.DIRECT_UPGRADE_VERSIONS);
        boolean directUpgrade = Optional.ofNullable(directUpgradeVersions)
                .map(t -> t.contains(targetVersion))
                .orElse(false);
        log.info("execute upgrade_post_checker.py, clusterId={}, version={}", clusterId, targetVersion);
        ObVersion destVersion = new ObVersion(targetVersion);
        // A target equal to 2.1.0 runs the script; "2.0.0" compares below it and is only logged.
        if (destVersion.compareTo(new ObVersion(START_POST_CHECK_VERSION)) < 0) {
            log.info("no upgrade post checker before version {}, current version {}", START_POST_CHECK_VERSION,
                    destVersion);
        } else {
            UpgradeTaskHelper.runScript(clusterId, targetVersion, os, SCRIPT_NAME, directUpgrade);
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }
}
