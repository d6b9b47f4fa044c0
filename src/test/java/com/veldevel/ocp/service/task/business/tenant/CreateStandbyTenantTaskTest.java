/*
 * Integration test for CreateStandbyTenantTask: a standby tenant row already saved in metadata and
 * linked to a primary tenant in another cluster is created in its own cluster. The test puts the
 * creation parameters, the resource pool list and the read-only user into the Context as JSON and
 * strings, submits the task, waits for it, then checks the tenant in the standby cluster and the
 * OB tenant id written back to the metadata row.
 */
package com.veldevel.ocp.service.task.business.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class CreateStandbyTenantTaskTest {

    @Autowired
    private ObClusterFixture fixture;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Test
    void theStandbyIsCreatedInItsClusterAndGetsItsId() {
        // Primary tenant in one cluster; the standby goes into a second, separate cluster.
        ObClusterEntity primaryCluster = fixture.saveClusterWithServer().getCluster();
        ObTenantEntity primary = fixture.saveTenant(primaryCluster, "tenant1");
        ObClusterEntity standbyCluster = fixture.saveClusterWithServer().getCluster();
        // A unique name, so the tenant created in the standby cluster cannot clash with an earlier
        // run.
        String name = "sb" + System.nanoTime();
        // Saved with a null third argument; the final assertions expect the task to fill the row's
        // OB tenant id.
        ObTenantEntity standby = fixture.saveTenant(standbyCluster, name, null);
        // The link to the primary has to be saved before the task reads the row.
        standby.setPrimaryTenant(primary);
        tenantDaoManager.saveTenant(standby);
        CreateStandbyTenantParam.ZoneParam zone = new CreateStandbyTenantParam.ZoneParam();
        zone.setName("zone1");
        CreateStandbyTenantParam param = new CreateStandbyTenantParam();
        param.setName(name);
        param.setZones(List.of(zone));
        param.setPrimaryZone("zone1");
        ResourcePool pool = new ResourcePool();
        // Pool name follows name + "_pool_" + zone; e.g. "sb123" gives "sb123_pool_zone1".
        pool.setName(name + "_pool_zone1");
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, standbyCluster.getId());
        context.put(ContextKey.TENANT_ID, standby.getId());
        context.put(ContextKey.PRIMARY_TENANT_ID, primary.getId());
        context.put(ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON, JsonUtils.toJsonString(param));
        context.put(ContextKey.RESOURCE_POOL_LIST_JSON, JsonUtils.toJsonString(List.of(pool)));
        // Read-only user and password the task uses for the standby.
        context.put(ContextKey.STANDBY_TENANT_READONLY_USERNAME, "standbyro");
        context.put(ContextKey.STANDBY_TENANT_READONLY_PASSWORD, "pass");
        long id = taskInstanceManager.submitManualTask(new TemplateBuilder().name("create standby tenant")
                .andThen(new CreateStandbyTenantTask()).build(), context).getId();
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, id, 60).getStatus());
        ObTenant created = userObOperatorFactory.createTenantOperator(standbyCluster.getId()).getTenant(name);
        assertNotNull(created);
        // One zone in the parameters gives locality FULL{1}@zone1.
        assertEquals("FULL{1}@zone1", created.getLocality());
        assertEquals(TenantRole.STANDBY, created.getTenantRole());
        // The metadata row's OB tenant id must equal the id the cluster reports, and must also be
        // above 1000.
        Long obTenantId = tenantDaoManager.nullSafeGetTenant(standby.getId()).getObTenantId();
        assertEquals(created.getTenantId(), obTenantId);
        assertTrue(obTenantId > 1000);
    }
}
