/*
 * Passes the tenant id and the ZONE_NAMES list from the context to
 * TenantReplicaService.removeZones in one call.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.replica.TenantReplicaService;

import lombok.extern.slf4j.Slf4j;

/**
 * Removes the zones of ZONE_NAMES from the tenant's locality and drops its pools there.
 */
@Slf4j
public class DeleteTenantReplicaTask implements Subtask {

    @Override
    public String getName() {
        return "Delete tenant replica";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {}

    /**
     * The rollback below is empty, and this flag tells the task runtime that this step is not to
     * be rolled back.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public Context run(Context context) {
        // TENANT_ID and ZONE_NAMES are read straight from the context, with no null or empty check
        // here.
        BeanUtils.getBean(TenantReplicaService.class).removeZones(context.getLong(ContextKey.TENANT_ID),
                context.getList(ContextKey.ZONE_NAMES));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }
}
