/*
 * Parses the standby tenant creation parameter and the resource pool list from their JSON context
 * values. It then passes the tenant id, the parameter's zones and the pools to
 * TenantReplicaService.addZones in a single call. The pool list must already be in the context
 * under RESOURCE_POOL_LIST_JSON when this task runs.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.replica.TenantReplicaService;

import lombok.extern.slf4j.Slf4j;

/**
 * Gives the tenant the pools CreateResourcePoolTask created and adds their zones to its locality.
 */
@Slf4j
public class AddTenantReplicaTask implements Subtask {

    @Override
    public String getName() {
        return "Add tenant replica";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        Long tenantId = context.getLong(ContextKey.TENANT_ID);
        CreateStandbyTenantParam param = JsonUtils.fromJson(context.get(ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON),
                CreateStandbyTenantParam.class);
        // The zones come from the parameter and the pools from a separate key; both lists go to
        // addZones as they are, with no check here that they match.
        BeanUtils.getBean(TenantReplicaService.class).addZones(tenantId, param.getZones(),
                JsonUtils.fromJsonList(context.get(ContextKey.RESOURCE_POOL_LIST_JSON), ResourcePool.class));
        return context;
    }

    /**
     * Nothing to undo here: the pools are dropped by CreateResourcePoolTask's rollback.
     */
    @Override
    public Context rollback(Context context) {
        return context;
    }
}
