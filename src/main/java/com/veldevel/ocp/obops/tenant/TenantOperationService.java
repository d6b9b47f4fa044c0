package com.veldevel.ocp.obops.tenant;

import org.springframework.stereotype.Service;

/**
 * Operations on tenants that are run as tasks.
 */
@Service
public class TenantOperationService {

    @org.springframework.beans.factory.annotation.Autowired
    private com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager taskInstanceManager;

    @org.springframework.beans.factory.annotation.Autowired
    private TenantDaoManager tenantDaoManager;

    /**
     * Submits letting the tenant use its cluster's arbitration service as a task.
     */
    public com.veldevel.ocp.core.task.engine.model.TaskInstance enableArbitration(
            com.veldevel.ocp.obops.tenant.param.EnableArbitrationRequest request) {
        com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity tenant =
                tenantDaoManager.nullSafeGetTenant(request.getTenantId());
        com.veldevel.ocp.core.task.common.Context context = new com.veldevel.ocp.core.task.common.Context();
        context.put(com.veldevel.ocp.core.task.common.ContextKey.CLUSTER_ID, tenant.getClusterId());
        context.put(com.veldevel.ocp.core.task.common.ContextKey.TENANT_ID, tenant.getId());
        return taskInstanceManager.submitManualTask(new com.veldevel.ocp.core.task.runtime.TemplateBuilder()
                .name("Enable tenant arbitration")
                .andThen(new com.veldevel.ocp.service.task.business.tenant.EnableTenantArbitrationTask())
                .build(), context);
    }
}
