/*
 * Creates the resource pools for a new standby tenant and records them in the context under
 * RESOURCE_POOL_LIST_JSON, so that retry and rollback can find them. run reads the cluster id and
 * standby parameters and asks tenantOperationService to create pools for the tenant's name and
 * zones. It stores the returned list as JSON, then notifies the cache helper that the cluster's
 * resources changed. retry deletes any recorded pools and clears the key before running again, and
 * rollback deletes the recorded pools and clears the key.
 */
package com.veldevel.ocp.service.task.business.tenant;

import static com.veldevel.ocp.core.task.common.ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON;
import static com.veldevel.ocp.core.task.common.ContextKey.RESOURCE_POOL_LIST_JSON;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.TenantOperationService;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CreateResourcePoolTask implements Subtask {

    @Override
    public String getName() {
        return "Create resource pool";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    /**
     * Cancel does nothing, so a creation already in progress is not interrupted from here.
     */
    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        TenantOperationService tenantOperationService = Beans.tenantOperationService();
        Long clusterId = context.getLong(ContextKey.CLUSTER_ID);
        String createTenantParamJson = context.get(CREATE_STANDBY_TENANT_PARAM_JSON);
        CreateStandbyTenantParam param = JsonUtils.fromJson(createTenantParamJson, CreateStandbyTenantParam.class);
        log.info("Begin to create resource pool for cluster:{}, tenant:{}, zones:{}", clusterId,
                param.getName(), param.getZones());
        List<ResourcePool> resourcePoolList = tenantOperationService.createResourcePoolForTenant(clusterId,
                param.getName(), param.getZones());
        // Only a completed creation is recorded, and the list is stored before the cache call, so
        // a failure in that call still leaves the pools visible to retry and rollback.
        context.put(RESOURCE_POOL_LIST_JSON, JsonUtils.toJsonString(resourcePoolList));
        log.info("Success to create resource pool for cluster:{}, tenant:{}, resource pools:{}", clusterId,
                param.getName(), resourcePoolList);
        // The cache helper is notified only after the pools exist; null is passed as the second
        // argument.
        Beans.ocpCacheHelper().clusterResourceChanged(clusterId, null);
        return context;
    }

    @Override
    public Context retry(Context context) {
        // Recorded pools from an earlier attempt are deleted first, so the rerun does not create a
        // second set for the same tenant. Removing the key prevents a failed rerun from deleting
        // them again.
        if (context.contains(RESOURCE_POOL_LIST_JSON)) {
            String resourcePoolListJson = context.get(RESOURCE_POOL_LIST_JSON);
            Long clusterId = context.getLong(ContextKey.CLUSTER_ID);
            List<ResourcePool> resourcePoolList = JsonUtils.fromJsonList(resourcePoolListJson, ResourcePool.class);
            log.warn("Resource pool already exists, resourcePoolList={}, now remove it", resourcePoolList);
            Beans.resourcePoolService().deleteResourcePoolList(clusterId, resourcePoolList);
            context.remove(RESOURCE_POOL_LIST_JSON);
            log.info("Success to delete resource pool");
        }
        // run re-reads the parameters and records the freshly created list under the same key.
        return run(context);
    }

    @Override
    public Context rollback(Context context) {
        ResourcePoolService resourcePoolService = Beans.resourcePoolService();
        // Without the key, nothing was recorded, so rollback leaves the cluster untouched and only
        // returns the context.
        if (context.contains(RESOURCE_POOL_LIST_JSON)) {
            Long clusterId = context.getLong(ContextKey.CLUSTER_ID);
            String resourcePoolListJson = context.get(RESOURCE_POOL_LIST_JSON);
            List<ResourcePool> resourcePoolList = JsonUtils.fromJsonList(resourcePoolListJson, ResourcePool.class);
            resourcePoolService.deleteResourcePoolList(clusterId, resourcePoolList);
            // The key is cleared after deletion, so a repeated rollback does not try to delete the
            // same pools again.
            context.remove(RESOURCE_POOL_LIST_JSON);
            log.info("Rollback success, delete resource pool, resourcePoolList={}", resourcePoolList);
        }
        return context;
    }
}
