/*
 * Prepares the directories on one host for an OB install. It reads the host id, cluster name, OB
 * version, path layout, startup options and run user from the context. It first checks the path
 * usage on the host against the startup parameters, then creates the directories. rollback removes
 * them using the same host, cluster name and path.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.service.task.business.cluster.helper.ObPathHelper;
import com.veldevel.ocp.service.task.util.Beans;

import org.apache.commons.lang3.Validate;

public class MkdirForObTask implements Subtask {

    @Override
    public String getName() {
        return "Make dir for ob";
    }

    @Override
    public int getDefaultTimeout() {
        return 30;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context c) {
        ClusterHostOperationService clusterHostOperationService = Beans.clusterHostOperationService();
        long hostId = ContextUtils.getHostId(c);
        String clusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);
        String obVersion = ContextUtils.getObVersion(c);
        // The version is required here, so a missing version stops the step with this message
        // before any host operation runs.
        Validate.notNull(obVersion, "ob version is null");
        ObPath obPath = ObPathHelper.getObPathFromContext(c);
        // The startup option string from the context is parsed into parameters that are used only
        // for the path usage check.
        ObStartupParameters startupParameters = ObStartupParameters.fromContextString(
                ContextUtils.getContextValue(c, ContextKey.STARTUP_OPTION_STRING));
        String runUser = ContextUtils.getContextValue(c, ContextKey.OB_RUN_USER);
        // The usage check runs before the directories are prepared, so the paths are checked
        // before anything is created under them.
        clusterHostOperationService.checkObPathUsage(hostId, obPath, startupParameters);
        clusterHostOperationService.obInstallPrepareDirectories(hostId, clusterName, obVersion, obPath, runUser);
        return c;
    }

    /**
     * rollback rebuilds the path with the same helper as run, so it cleans the directories that
     * run prepared. It needs neither the version nor the run user.
     */
    @Override
    public Context rollback(Context c) {
        ClusterHostOperationService clusterHostOperationService = Beans.clusterHostOperationService();
        long hostId = ContextUtils.getHostId(c);
        String clusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);
        ObPath obPath = ObPathHelper.getObPathFromContext(c);
        clusterHostOperationService.obInstallCleanDirectories(hostId, clusterName, obPath);
        return c;
    }

}
