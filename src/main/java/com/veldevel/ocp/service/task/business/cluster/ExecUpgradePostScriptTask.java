/*
 * Runs the post-upgrade script on the primary cluster for the staged version of the current
 * parallel branch, then publishes an InvalidateObVersionEvent for the cluster name through
 * DistributedEventManager. Current version, OS, primary id and direct-upgrade list come from the
 * Context. The script is skipped only when the staged version equals the current one apart from
 * build number and is before 4.1.0.0. The event is sent whether the script ran or was skipped.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.distributed.event.DistributedEventManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.event.InvalidateObVersionEvent;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.business.cluster.helper.UpgradeTaskHelper;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExecUpgradePostScriptTask implements Subtask {

    public static final String SCRIPT_NAME = "upgrade_post.py";

    @Override
    public String getName() {
        return "Execute upgrade post script";
    }

    @Override
    public int getDefaultTimeout() {
        // 604800 seconds, i.e. seven days, far above the other upgrade steps.
        return 60 * 60 * 24 * 7;
    }

    @Override
    public void cancel() {

    }

    public String getStagedVersionStr(Context context) {
        // The staged version differs per parallel branch, so each branch runs the script for its
        // own version step.
        return ContextUtils.getContextParallelValue(context, ContextKey.STAGED_VERSIONS);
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
        // Matches against the staged version string, not a final target version.
        boolean directUpgrade = Optional.ofNullable(directUpgradeVersions)
                .map(t -> t.contains(stagedVersionStr))
                .orElse(false);
        log.info("execute upgrade_post.py on primary cluster, version={}", stagedVersion.getFullVersion());
        // Both conditions must hold to skip. A staged 3.2.x that differs from the current version
        // only by build runs nothing. A staged 4.2.x equal to the current version still runs. Any
        // difference beyond build number also runs.
        if (currentVersion.equalsIgnoreBuildNumber(stagedVersion)
                && ObSdkUtils.versionBefore(stagedVersion.getShortVersion(), "4.1.0.0")) {
            log.info("skip execute upgrade_post.py");
        } else {
            log.info("execute upgrade_post.py");
            UpgradeTaskHelper.runScript(primaryClusterId, stagedVersionStr, os, SCRIPT_NAME, directUpgrade);
        }
        String clusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);
        // An empty or absent cluster name means no event is published, though the script may
        // already have run.
        if (StringUtils.isNotEmpty(clusterName)) {
            DistributedEventManager distributedEventManager = BeanUtils.getBean(DistributedEventManager.class);
            distributedEventManager.publishEvent(new InvalidateObVersionEvent(clusterName));
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // No undo; the script's effects stay after a rollback.
        log.info("need to do nothing when rollback");
        return c;
    }
}
