/*
 * Integration tests for tenant tasks: resource pool creation, lock, freeze and delete, a failing
 * replica add, standby settings, arbitration and service names. Tests either submit a template of
 * tasks with a Context or call a service that returns a task instance, then wait with
 * ObClusterFixture.waitForEnd. Results are checked in the metadata database through
 * TenantDaoManager, in the cluster through UserObOperatorFactory, and in the task's final context.
 */
package com.veldevel.ocp.service.task.business.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantOperationService;
import com.veldevel.ocp.obops.tenant.TenantSyncService;
import com.veldevel.ocp.obops.tenant.replica.TenantReplicaService;
import com.veldevel.ocp.obops.tenant.param.AddReplicaParam;
import com.veldevel.ocp.obops.tenant.param.EnableArbitrationRequest;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class TenantTasksTest {

    @Autowired
    private ObClusterFixture fixture;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    private PropertyService propertyService;
    @Autowired
    private TenantOperationService tenantOperationService;
    @Autowired
    private TenantSyncService tenantSyncService;
    @Autowired
    private TenantReplicaService tenantReplicaService;

    @Test
    void aTenantGetsItsResourcePoolsAndIsLockedFrozenAndDeleted() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        ObTenantEntity tenant = fixture.saveTenant(cluster, "tenant1");
        // Sets the tenant freeze delay property to "0" seconds before the chain runs.
        propertyService.innerUpdateAndRefreshRunningProperty("ocp.task.freeze.tenant.delay.seconds", "0");
        CreateStandbyTenantParam.ZoneParam zone = new CreateStandbyTenantParam.ZoneParam();
        zone.setName("zone1");
        zone.setUnitSpecName("unit_2c4g");
        CreateStandbyTenantParam param = new CreateStandbyTenantParam();
        param.setName("tenant1");
        param.setZones(List.of(zone));
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.put(ContextKey.TENANT_ID, tenant.getId());
        // Source and target tenant are the same row here.
        context.put(ContextKey.SOURCE_TENANT_ID, tenant.getId());
        context.put(ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON, JsonUtils.toJsonString(param));
        // Tasks run in order: prepare, create pools, lock, freeze, delete; the whole chain has a
        // limit of 60.
        TaskInstance task = ObClusterFixture.waitForEnd(taskInstanceManager, taskInstanceManager.submitManualTask(
                new TemplateBuilder().name("tenant lifecycle")
                        .andThen(new PrepareCreateTenantTask())
                        .andThen(new CreateResourcePoolTask())
                        .andThen(new LockTenantTask())
                        .andThen(new FreezeTenantTask())
                        .andThen(new DeleteTenantTask()).build(), context).getId(), 60);
        assertEquals(TaskState.SUCCESSFUL, task.getStatus());
        // Pools are read back from the finished task's context, where the chain stored them as
        // JSON.
        List<ResourcePool> pools = JsonUtils.fromJsonList(task.getContext().get(ContextKey.RESOURCE_POOL_LIST_JSON),
                ResourcePool.class);
        // Name built from tenant and zone: "tenant1" + "_pool_" + "zone1".
        assertEquals("tenant1_pool_zone1", pools.get(0).getName());
        assertEquals(List.of("zone1"), pools.get(0).getZoneList());
        // After the delete the tenant is gone from the cluster and its metadata row is gone too.
        assertTrue(userObOperatorFactory.createTenantOperator(cluster.getId()).listTenant().stream()
                .noneMatch(t -> t.getTenantName().equals("tenant1")));
        assertFalse(tenantDaoManager.getTenant(tenant.getId()).isPresent());
    }

    @Test
    void aReplicaIsNotAddedToATenantTheClusterLacks() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        // A tenant row named "gone" that the freshly saved cluster does not hold.
        ObTenantEntity tenant = fixture.saveTenant(cluster, "gone", 4321L);
        AddReplicaParam.AddReplicaPoolParam pool = new AddReplicaParam.AddReplicaPoolParam();
        pool.setUnitSpecName("unit_2c4g");
        pool.setUnitCount(1L);
        AddReplicaParam replica = new AddReplicaParam();
        replica.setZoneName("zone1");
        replica.setReplicaType(ReplicaType.FULL);
        replica.setResourcePool(pool);
        long id = tenantReplicaService.addReplicaAsync(tenant.getId(), List.of(replica)).getId();
        // The add runs as a task and ends FAILED rather than throwing at submit.
        assertEquals(TaskState.FAILED, ObClusterFixture.waitForEnd(taskInstanceManager, id, 60).getStatus());
    }

    @Test
    void aStandbyTenantChangesItsLogSourceProtectionModeAndRecoveryDelay() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        ObTenantEntity primary = fixture.saveTenant(cluster, "tenant1");
        // The standby has the same name but lives in a second cluster, linked to the primary
        // below.
        ObTenantEntity standby = fixture.saveTenant(fixture.saveClusterWithServer().getCluster(), "tenant1");
        standby.setPrimaryTenant(primary);
        tenantDaoManager.saveTenant(standby);
        CreateStandbyTenantParam param = new CreateStandbyTenantParam();
        param.setName("tenant1");
        param.setPrimaryTenantId(primary.getId());
        // NETWORK is the transport mode ChangeLogRestoreSourceToNetworkTask works with.
        param.setLogTransportMode(LogTransportMode.NETWORK);
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, standby.getClusterId());
        context.put(ContextKey.TENANT_ID, standby.getId());
        context.put(ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON, JsonUtils.toJsonString(param));
        context.put(ContextKey.STANDBY_TENANT_READONLY_USERNAME, "standbyro");
        context.put(ContextKey.STANDBY_TENANT_READONLY_PASSWORD, "pass");
        context.put(ContextKey.TARGET_PROTECTION_MODE, "MAXIMUM AVAILABILITY");
        // Recovery delay given as 60 seconds, as a Long.
        context.put(ContextKey.RECOVERY_DELAY_SECONDS, 60L);
        // Log source, protection mode, then recovery delay, in that order.
        long id = taskInstanceManager.submitManualTask(new TemplateBuilder().name("standby tenant")
                .andThen(new ChangeLogRestoreSourceToNetworkTask())
                .andThen(new ModifyTenantProtectionModeTask())
                .andThen(new ModifyStandbyRecoveryDelayTask()).build(), context).getId();
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, id, 60).getStatus());
    }

    @Test
    void enabledArbitrationReachesTheTenantRowAndStaysThroughTheTenantSync() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        ObTenantEntity tenant = fixture.saveTenant(cluster, "tenant1", 1L);
        // The request carries only the tenant id.
        long id = tenantOperationService.enableArbitration(
                EnableArbitrationRequest.builder().tenantId(tenant.getId()).build()).getId();
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, id, 60).getStatus());
        assertEquals(TenantArbitrationStatus.ENABLED, tenantDaoManager.nullSafeGetTenant(tenant.getId())
                .getArbitrationStatus());
        // A full sync from the cluster must not overwrite the ENABLED status.
        tenantSyncService.syncAllTenant(cluster.getId());
        assertEquals(TenantArbitrationStatus.ENABLED, tenantDaoManager.nullSafeGetTenant(tenant.getId())
                .getArbitrationStatus());
    }

    @Test
    void aTenantServiceNameIsCreatedAndDeleted() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        ObTenantEntity tenant = fixture.saveTenant(cluster, "tenant1");
        Context context = new Context();
        context.put(ContextKey.TENANT_ID, tenant.getId());
        // The name includes the tenant id; e.g. id 7 gives "svc_7".
        context.put(ContextKey.SERVICE_NAME, "svc_" + tenant.getId());
        long create = taskInstanceManager.submitManualTask(new TemplateBuilder().name("create service name")
                .andThen(new CreateTenantServiceNameTask()).build(), context).getId();
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, create, 60).getStatus());
        ObTenantEntity named = tenantDaoManager.nullSafeGetTenant(tenant.getId());
        assertEquals("svc_" + tenant.getId(), named.getServiceName());
        assertEquals(ServiceNameStatus.VALID, named.getServiceNameStatus());

        // The delete reuses the create's context, so it targets the same tenant and name.
        long delete = taskInstanceManager.submitManualTask(new TemplateBuilder().name("delete service name")
                .andThen(new DeleteTenantServiceNameTask()).build(), context).getId();
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, delete, 60).getStatus());
        // The name is cleared both in the metadata row and in the cluster's tenant.
        assertNull(tenantDaoManager.nullSafeGetTenant(tenant.getId()).getServiceName());
        assertNull(userObOperatorFactory.createTenantOperator(cluster.getId()).getTenant("tenant1").getServiceName());
    }
}
