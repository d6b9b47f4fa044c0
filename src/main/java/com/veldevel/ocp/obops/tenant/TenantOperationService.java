/*
 * Runs tenant operations on managed clusters, either by submitting a one-step task through
 * TaskInstanceManager or by acting at once through a tenant or resource operator that
 * UserObOperatorFactory builds for the tenant's cluster. Most methods first load the metadb tenant
 * through TenantDaoManager.nullSafeGetTenant, so an unknown id fails with NotFoundException before
 * anything reaches the cluster or the task engine. Deletion drops the tenant in the cluster before
 * removing its metadb record. Pool creation undoes its own partial work when a later pool fails.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Operations on tenants that are run as tasks.
 */
@Slf4j
@Service
public class TenantOperationService {

    @Autowired
    private com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager taskInstanceManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    /**
     * Submits letting the tenant use its cluster's arbitration service as a task.
     */
    public com.veldevel.ocp.core.task.engine.model.TaskInstance enableArbitration(
            com.veldevel.ocp.obops.tenant.param.EnableArbitrationRequest request) {
        // Loading the entity first means a missing tenant throws NotFoundException and no task is
        // submitted; the entity also supplies the cluster id for the context.
        com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity tenant =
                tenantDaoManager.nullSafeGetTenant(request.getTenantId());
        com.veldevel.ocp.core.task.common.Context context = new com.veldevel.ocp.core.task.common.Context();
        // The context is what goes to the task engine along with the template, so both the cluster
        // id and the tenant id are put into it here.
        context.put(com.veldevel.ocp.core.task.common.ContextKey.CLUSTER_ID, tenant.getClusterId());
        context.put(com.veldevel.ocp.core.task.common.ContextKey.TENANT_ID, tenant.getId());
        return taskInstanceManager.submitManualTask(new com.veldevel.ocp.core.task.runtime.TemplateBuilder()
                .name("Enable tenant arbitration")
                .andThen(new com.veldevel.ocp.service.task.business.tenant.EnableTenantArbitrationTask())
                .build(), context);
    }

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    private ResourcePoolService resourcePoolService;

    public void lockTenant(Long tenantId) {
        // The metadb record supplies both the cluster that the operator is built for and the
        // tenant name that the operator locks by.
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        userObOperatorFactory.createTenantOperator(tenant.getClusterId()).lockTenant(tenant.getName());
        log.info("tenant {} locked", tenant.getName());
    }

    /**
     * Drops the tenant in its cluster and removes its record.
     */
    public void deleteTenant(Long tenantId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        // The tenant is dropped in the cluster first: if that call throws, the metadb delete below
        // is never reached and the record stays.
        userObOperatorFactory.createTenantOperator(tenant.getClusterId()).deleteTenant(tenant.getName());
        // The DAO delete runs in one transaction that also removes the tenant's unit quotas and
        // clears the primary link of its standby tenants.
        tenantDaoManager.deleteTenant(tenantId);
        log.info("tenant {} deleted", tenant.getName());
    }

    /**
     * One pool for each zone, named "{tenant}_pool_{zone}". When one fails, the pools created
     * before it are dropped again.
     */
    public List<ResourcePool> createResourcePoolForTenant(Long clusterId, String tenantName,
            List<CreateStandbyTenantParam.ZoneParam> zones) {
        // A single operator serves every zone in the loop.
        ResourceOperator operator = userObOperatorFactory.createResourceOperator(clusterId);
        List<ResourcePool> created = new ArrayList<>();
        try {
            // An empty zone list creates nothing and returns an empty list.
            for (CreateStandbyTenantParam.ZoneParam zone : zones) {
                ResourcePool pool = new ResourcePool();
                // For example, tenant "t1" and zone "z1" give the pool name "t1_pool_z1".
                pool.setName(tenantName + "_pool_" + zone.getName());
                pool.setUnitConfigName(zone.getUnitSpecName());
                // A zone with no unit count gets one unit.
                pool.setUnitCount(zone.getUnitCount() == null ? 1L : zone.getUnitCount());
                pool.setZoneList(Collections.singletonList(zone.getName()));
                operator.createResourcePool(pool.getName(), pool.getUnitConfigName(), pool.getUnitCount(),
                        pool.getZoneList());
                // A pool is added only after createResourcePool returns, so the list holds exactly
                // the pools that exist, which is what the rollback drops.
                created.add(pool);
            }
        } catch (RuntimeException e) {
            log.warn("create resource pool failed, drop the {} created", created.size());
            // Only the pools created before the failing one are dropped; if this cleanup throws,
            // its exception replaces the original one.
            resourcePoolService.deleteResourcePoolList(clusterId, created);
            // The original exception is rethrown after the cleanup, so the caller still sees why
            // creation failed.
            throw e;
        }
        return created;
    }
}
