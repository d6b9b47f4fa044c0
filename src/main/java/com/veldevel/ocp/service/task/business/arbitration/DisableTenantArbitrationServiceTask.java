/*
 * Turns off tenant arbitration for a cluster in run and turns it back on in rollback. Both use
 * helpers inherited from TenantArbitrationServiceHandler, with the cluster id taken from the
 * context by getClusterId.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DisableTenantArbitrationServiceTask extends TenantArbitrationServiceHandler implements Subtask {

    public static final String DISABLE_ARBITRATION_FLAG = "disable_arbitration_flag";

    @Override
    public String getName() {
        return "Disable tenant arbitration service";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = getClusterId(ctx);

        disableTenantArbitrationService(clusterId);
        log.info("Success to disable arbitration service, clusterId: {}", clusterId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Rollback always calls enable for the cluster; it does not check whether arbitration was
        // enabled before run.
        Long clusterId = getClusterId(ctx);
        enableTenantArbitrationService(clusterId);
        log.info("Success to enable arbitration service, clusterId: {}", clusterId);
        return ctx;
    }

    @Override
    public void cancel() {
        // Do nothing
    }

}
