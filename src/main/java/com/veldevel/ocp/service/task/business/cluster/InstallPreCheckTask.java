/*
 * Runs the OB install pre-check on one host, passing the cluster name, OB version and OB paths
 * taken from the context. The service call does the checking, and any exception it throws fails
 * the subtask. rollback only logs and returns the context unchanged.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.service.task.business.cluster.helper.ObPathHelper;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InstallPreCheckTask implements Subtask {

    @Override
    public String getName() {
        return "Pre check for install ob";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public void cancel() {
        // do nothing when cancel
    }

    @Override
    public Context run(Context c) {
        ClusterHostOperationService clusterHostOperationService = Beans.clusterHostOperationService();

        long hostId = ContextUtils.getHostId(c);
        String clusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);
        ObPath obPath = ObPathHelper.getObPathFromContext(c);
        String obVersion = ContextUtils.getObVersion(c);

        // The check's outcome is reported only by whether this call throws; nothing is written
        // back to the context.
        clusterHostOperationService.obInstallPreCheck(hostId, clusterName, obVersion, obPath);

        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

}
