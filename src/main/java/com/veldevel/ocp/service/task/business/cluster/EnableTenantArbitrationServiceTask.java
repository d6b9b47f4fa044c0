/*
 * Turns on the tenant arbitration service for the cluster returned by the inherited getClusterId,
 * and turns it off again on rollback. Both actions are inherited from
 * TenantArbitrationServiceHandler.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.business.arbitration.TenantArbitrationServiceHandler;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EnableTenantArbitrationServiceTask extends TenantArbitrationServiceHandler implements Subtask {

    @Override
    public String getName() {
        return "Enable tenant arbitration service";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800; // 30 minutes
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = getClusterId(ctx);
        enableTenantArbitrationService(clusterId);

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        Long clusterId = getClusterId(ctx);
        // Disables the service whether or not it was on before run.
        disableTenantArbitrationService(clusterId);

        return ctx;
    }

    @Override
    public void cancel() {}

}
