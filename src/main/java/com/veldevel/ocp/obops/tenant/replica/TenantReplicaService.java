/*
 * Adds and removes a tenant's replicas, one per zone. The two async entry points only build a task
 * context holding the cluster id and the metadb tenant id, plus either the zones as JSON or a list
 * of zone names, then submit a manual task tagged with the tenant and return it without waiting.
 * addZones and removeZones make the changes themselves, first in the cluster through a tenant
 * operator and then in the metadb. Their order of steps is opposite: adding attaches the pools
 * before the locality names the zones, while removing takes the zones out of the locality before
 * the pools are released and dropped.
 */
package com.veldevel.ocp.obops.tenant.replica;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.LocalityUtils;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.AddReplicaParam;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.DeleteReplicaParam;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.business.tenant.AddTenantReplicaTask;
import com.veldevel.ocp.service.task.business.tenant.CreateResourcePoolTask;
import com.veldevel.ocp.service.task.business.tenant.DeleteTenantReplicaTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Replicas of tenants. A replica is the tenant's entry for a zone in its locality together with
 * the tenant's resource pool in that zone; both are changed in the cluster and recorded in the
 * metadb.
 */
@Slf4j
@Service
public class TenantReplicaService {

    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ResourcePoolService resourcePoolService;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * The check reads the locality stored in the metadb record, not the cluster's. The zone counts
     * only when it is a key of the zone-to-replica-type map built from that locality.
     */
    public boolean isTenantZoneExist(Long tenantId, String zoneName) {
        return LocalityUtils.buildReplicaTypeMap(tenantDaoManager.nullSafeGetTenant(tenantId).getLocality())
                .containsKey(zoneName);
    }

    /**
     * Submits adding the replicas: a pool is created in each zone, then the tenant takes the pools
     * and the zones join its locality.
     */
    public TaskInstance addReplicaAsync(Long tenantId, List<AddReplicaParam> params) {
        // The add flow carries its zones in the standby-tenant parameter shape. Only name and
        // zones are set, so every other field of that parameter serializes as null.
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        List<CreateStandbyTenantParam.ZoneParam> zones = params.stream().map(param -> {
            CreateStandbyTenantParam.ZoneParam zone = new CreateStandbyTenantParam.ZoneParam();
            zone.setName(param.getZoneName());
            zone.setReplicaType(param.getReplicaType());
            // Each param must carry a resource pool. A null one throws NullPointerException while
            // mapping, before any task is submitted.
            zone.setUnitSpecName(param.getResourcePool().getUnitSpecName());
            zone.setUnitCount(param.getResourcePool().getUnitCount());
            return zone;
        }).collect(Collectors.toList());
        Context context = tenantContext(tenant);
        context.put(ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON,
                JsonUtils.toJsonString(CreateStandbyTenantParam.builder().name(tenant.getName()).zones(zones).build()));
        log.info("add replicas in zones {} to tenant {}", zones.stream().map(CreateStandbyTenantParam.ZoneParam::getName)
                .collect(Collectors.toList()), tenant.getName());
        // The pools are created first and the replicas added after, in andThen order. The returned
        // instance lets the caller follow the task.
        return taskInstanceManager.submitManualTask(new TemplateBuilder()
                .name("Add tenant replica")
                .andThen(new CreateResourcePoolTask())
                .andThen(new AddTenantReplicaTask())
                .build(), context, tenantTags(tenant));
    }

    /**
     * Submits removing the replicas: the zones leave the tenant's locality, and its pools there are
     * released and dropped.
     */
    public TaskInstance deleteReplica(Long tenantId, List<DeleteReplicaParam> params) {
        // Zone names are passed on as given, in order and with any duplicates.
        return submitDelete("Delete tenant replica", tenantId,
                params.stream().map(DeleteReplicaParam::getZoneName).collect(Collectors.toList()));
    }

    /**
     * Submits releasing and dropping the tenant's pool in a zone that is not (or no longer) in its
     * locality.
     */
    public TaskInstance deleteResourcePool(Long tenantId, String zoneName) {
        // The task and its context are the same as for deleteReplica. Only the task name and the
        // single zone differ.
        return submitDelete("Delete tenant resource pool", tenantId, Collections.singletonList(zoneName));
    }

    /**
     * The tenant takes the new pools, then the zones join its locality with their replica types.
     */
    public void addZones(Long tenantId, List<CreateStandbyTenantParam.ZoneParam> zones, List<ResourcePool> pools) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        TenantOperator operator = userObOperatorFactory.createTenantOperator(tenant.getClusterId());
        // The existing pool names are collected into an ArrayList so that the new names can be
        // appended to it.
        List<String> poolNames = resourcePoolService.listResourcePool(tenantId).stream()
                .map(ResourcePool::getName).collect(Collectors.toCollection(ArrayList::new));
        pools.forEach(pool -> poolNames.add(pool.getName()));
        // The cluster receives the complete list, existing pools first and then the new ones. This
        // is done before the locality change, so the pools are in place when the locality names
        // their zones.
        operator.modifyResourcePoolList(tenant.getName(), poolNames);
        // The new pools are recorded in the metadb before the locality is touched. If
        // modifyLocality throws later, these records stay while the tenant's locality does not
        // change.
        resourcePoolService.saveResourcePools(tenantId, pools);
        List<String> entries = new ArrayList<>();
        // A null or blank stored locality adds no leading entry, so the result then starts with
        // the first new zone.
        if (tenant.getLocality() != null && !tenant.getLocality().isBlank()) {
            entries.add(tenant.getLocality());
        }
        // Each new zone gets one replica of its type. For example, locality "FULL{1}@z1" plus zone
        // z2 whose type value is READONLY gives "FULL{1}@z1,READONLY{1}@z2". A zone already
        // present is appended again, since nothing checks for it.
        zones.forEach(zone -> entries.add(zone.getReplicaType().getValue() + "{1}@" + zone.getName()));
        String locality = String.join(",", entries);
        // The cluster is changed first; the metadb record is saved only if that call returns.
        operator.modifyLocality(tenant.getName(), locality);
        tenant.setLocality(locality);
        tenantDaoManager.saveTenant(tenant);
        log.info("tenant {} has replicas in zones {} now, locality {}", tenant.getName(), zones.stream()
                .map(CreateStandbyTenantParam.ZoneParam::getName).collect(Collectors.toList()), locality);
    }

    /**
     * The zones leave the tenant's locality (where they are in it), then the tenant releases its
     * pools there and they are dropped.
     */
    public void removeZones(Long tenantId, List<String> zoneNames) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        TenantOperator operator = userObOperatorFactory.createTenantOperator(tenant.getClusterId());
        String locality = tenant.getLocality();
        for (String zoneName : zoneNames) {
            // Each zone is scaled out of the locality in turn, and the result feeds the next call.
            locality = LocalityUtils.scaleIn(locality, zoneName);
        }
        // The cluster and the metadb are changed only when the locality actually changed. This
        // lets deleteResourcePool pass a zone that is not in the locality and go straight to the
        // pools.
        if (!locality.equals(tenant.getLocality())) {
            operator.modifyLocality(tenant.getName(), locality);
            tenant.setLocality(locality);
            tenantDaoManager.saveTenant(tenant);
        }
        List<ResourcePool> pools = resourcePoolService.listResourcePool(tenantId);
        // A pool is released when any of its zones is listed. A pool spanning several zones is
        // therefore released as a whole.
        List<ResourcePool> released = pools.stream()
                .filter(pool -> pool.getZoneList().stream().anyMatch(zoneNames::contains))
                .collect(Collectors.toList());
        if (!released.isEmpty()) {
            // The cluster is given the remaining pool names. contains relies on the value equality
            // Lombok's @Data gives ResourcePool.
            operator.modifyResourcePoolList(tenant.getName(), pools.stream().filter(pool -> !released.contains(pool))
                    .map(ResourcePool::getName).collect(Collectors.toList()));
            // The pools are dropped in the cluster by cluster id, then the metadb records are
            // deleted by zone name. When no pool matches, neither step runs.
            resourcePoolService.deleteResourcePoolList(tenant.getClusterId(), released);
            zoneNames.forEach(zoneName -> resourcePoolService.deleteResourcePoolRecord(tenantId, zoneName));
        }
        log.info("tenant {} has no replica in zones {} now, locality {}", tenant.getName(), zoneNames, locality);
    }

    /**
     * Both delete paths share one single-step task, and ZONE_NAMES tells it which zones to remove.
     */
    private TaskInstance submitDelete(String name, Long tenantId, List<String> zoneNames) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        Context context = tenantContext(tenant);
        context.putList(ContextKey.ZONE_NAMES, zoneNames);
        log.info("{}: tenant {}, zones {}", name, tenant.getName(), zoneNames);
        return taskInstanceManager.submitManualTask(new TemplateBuilder()
                .name(name)
                .andThen(new DeleteTenantReplicaTask())
                .build(), context, tenantTags(tenant));
    }

    private Context tenantContext(ObTenantEntity tenant) {
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, tenant.getClusterId());
        context.put(ContextKey.TENANT_ID, tenant.getId());
        return context;
    }

    /**
     * A single tag binds the task to the tenant by its metadb id and name.
     */
    private List<TaskTag> tenantTags(ObTenantEntity tenant) {
        return Collections.singletonList(TaskTag.builder().objectType(TaskObjectType.OB_TENANT)
                .objectId(tenant.getId()).objectName(tenant.getName()).build());
    }
}
