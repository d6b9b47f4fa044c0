/*
 * Runs the pre-upgrade script on the primary cluster for the staged version of the current
 * parallel branch. It uses the same skip rule as the post script: the staged version must equal
 * the current version apart from build number and be before 4.1.0.0. directUpgrade is true only
 * when the direct-upgrade list contains the exact staged version string. Rollback is prohibited
 * and its body only logs.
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

@Slf4j
public class ExecUpgradePreScriptTask implements Subtask {
    /**
     * Script file name passed to UpgradeTaskHelper.runScript.
     */
    private final String SCRIPT_NAME = "upgrade_pre.py";

    private final String SYSTEM_VARIABLE_DML = "--module=system_variable_dml";

    @Override
    public String getName() {
        return "Execute upgrade pre script";
    }

    @Override
    public int getDefaultTimeout() {
        // 3600 seconds, one hour.
        return 60 * 60;
    }

    @Override
    public void cancel() {

    }

    public String getStagedVersionStr(Context c) {
        // Each parallel branch reads its own entry of STAGED_VERSIONS, so consecutive version
        // steps each get their pre script.
        return ContextUtils.getContextParallelValue(c, ContextKey.STAGED_VERSIONS);
    }

    @Override
    public Context run(Context c) {
        Long primaryClusterId = ContextUtils.getContextLongValue(c, ContextKey.PRIMARY_CLUSTER_ID);
        String currentVersionStr = ContextUtils.getContextValue(c, ContextKey.CLUSTER_VERSION);
        String os = ContextUtils.getContextValue(c, ContextKey.OPERATING_SYSTEM);
        ObVersion currentVersion = new ObVersion(currentVersionStr);
        String stagedVersionStr = getStagedVersionStr(c);
        ObVersion stagedVersion = new ObVersion(stagedVersionStr);
        List<String> directUpgradeVersions = ContextUtils.getContextList(c, ContextKey.DIRECT_UPGRADE_VERSIONS);
        // A missing list yields false rather than a null-pointer failure.
        boolean directUpgrade = Optional.ofNullable(directUpgradeVersions)
                .map(t -> t.contains(stagedVersionStr))
                .orElse(false);
        log.info("execute upgrade_pre.py on primary cluster, version={}", stagedVersion.getFullVersion());
        if (currentVersion.equalsIgnoreBuildNumber(stagedVersion)
                && ObSdkUtils.versionBefore(stagedVersion.getShortVersion(), "4.1.0.0")) {
            log.info("skip execute upgrade_pre.py");
        } else {
            log.info("execute upgrade_pre.py");
            UpgradeTaskHelper.runScript(primaryClusterId, stagedVersionStr, os, SCRIPT_NAME, directUpgrade);
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
