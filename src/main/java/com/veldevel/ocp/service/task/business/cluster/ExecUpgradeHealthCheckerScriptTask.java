package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.business.cluster.helper.UpgradeTaskHelper;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class ExecUpgradeHealthCheckerScriptTask implements Subtask {

    private static final String SCRIPT_NAME = "upgrade_health_checker.py";

    @Override
    public String getName() {
        return "Execute upgrade health checker script";
    }

    @Override
    public int getDefaultTimeout() {
        return 60 * 30;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        String zoneName = ContextUtils.getContextValue(ctx, ContextKey.ZONE_NAME);
        String os = ContextUtils.getContextValue(ctx, ContextKey.OPERATING_SYSTEM);
        String targetVersion = ContextUtils.getContextValue(ctx, ContextKey.TARGET_VERSION);
        Validate.notNull(targetVersion, "targetVersion is null");

        if (ObSdkUtils.versionBefore(targetVersion, "4.1.0.0")) {
            log.info("Target version is before {}, skip to exec upgrade health check", "4.1.0.0");
            return ctx;
        }
        List<String> directUpgradeVersions = ContextUtils.getContextList(ctx, ContextKey.DIRECT_UPGRADE_VERSIONS);
        // Same rule as the other checker tasks: true only when the list exists and contains the
        // target version.
        boolean directUpgrade = Optional.ofNullable(directUpgradeVersions).map(t -> t.contains(targetVersion))
                .orElse(false);
        // Uses the runScript overload that also takes the zone name, which is read from ZONE_NAME
        // without validation.
        UpgradeTaskHelper.runScript(clusterId, targetVersion, os, SCRIPT_NAME, directUpgrade, zoneName);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}

}
