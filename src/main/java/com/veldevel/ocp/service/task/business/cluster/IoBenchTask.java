/*
 * Prepares IO benchmark results for an OB server on one host. run stops first if the skip property
 * is set. If IO results for the host are already stored, it generates the benchmark output from
 * them and skips the benchmark. Otherwise it runs the benchmark and then checks its output.
 * rollback only logs.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.service.task.business.cluster.helper.ObPathHelper;
import com.veldevel.ocp.service.task.business.cluster.helper.ObServerTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IoBenchTask implements Subtask {

    @Override
    public String getName() {
        return "Do io bench";
    }

    @Override
    public int getDefaultTimeout() {
        // Half the 3600 default used by the install tasks.
        return 1800;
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
        String runUser = c.get(ContextKey.OB_RUN_USER);
        // Boolean.parseBoolean is true only for "true" in any case; an absent property or any
        // other value means the benchmark is not skipped. The context values above are read before
        // this check even when it skips.
        String skipIoBench = Beans.propertyService().getProperty("ocp.operation.ob.server.skip-io-bench");
        if (Boolean.parseBoolean(skipIoBench)) {
            log.info("Config properties 'ocp.operation.ob.server.skip-io-bench' is true, so skip io bench.");
            return c;
        }
        // When stored IO results exist, output is generated into the OB run path as the run user.
        // Neither doIoBench nor checkIoBenchOutput runs on that path.
        boolean hostIoPerformanceExists = ObServerTaskHelper.isIoResourceResultExists(hostId);
        if (hostIoPerformanceExists) {
            clusterHostOperationService.generateIoBenchOutput(hostId, obPath.getRunPath(), runUser);
            log.info("Generate IO Bench output, skip io bench task.");
            return c;
        }
        clusterHostOperationService.doIoBench(hostId, clusterName, obPath, runUser);
        // The output is checked only after a fresh benchmark run; a failed check propagates and
        // fails the task.
        clusterHostOperationService.checkIoBenchOutput(hostId, obPath);

        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when roll back");
        return c;
    }

}
