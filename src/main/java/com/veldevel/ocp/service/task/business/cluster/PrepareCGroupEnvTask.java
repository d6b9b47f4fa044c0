/*
 * Sets up the cgroup environment on one host for an OB install, using the host id, OB version,
 * path layout and run user from the context. rollback cleans that environment using the host,
 * version and path, without the run user.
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

import org.apache.commons.lang3.Validate;

@Slf4j
public class PrepareCGroupEnvTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare cgroup environment";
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
        String obVersion = ContextUtils.getObVersion(c);
        // Only run requires the version. rollback reads it without this check and passes it on as
        // it is.
        Validate.notNull(obVersion, "ob version is null");
        ObPath obPath = ObPathHelper.getObPathFromContext(c);
        String runUser = c.get(ContextKey.OB_RUN_USER);
        clusterHostOperationService.obInstallPrepareCGroupEnv(hostId, obVersion, obPath, runUser);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        ClusterHostOperationService clusterHostOperationService = Beans.clusterHostOperationService();
        long hostId = ContextUtils.getHostId(c);
        String obVersion = ContextUtils.getObVersion(c);
        // The path comes from the same helper as in run, so the cleanup targets the same layout
        // that was prepared.
        ObPath obPath = ObPathHelper.getObPathFromContext(c);
        clusterHostOperationService.obInstallCleanCGroupEnv(hostId, obVersion, obPath);
        return c;
    }

}
