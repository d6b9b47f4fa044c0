/*
 * Exercises the multi-cluster subtasks that act on a standby tenant through its primary: creating
 * a read-only user, changing the recovery delay and deleting a service name. Each test makes a
 * PRIMARY cluster with a server through ObClusterFixture and saves a primary tenant. Where needed,
 * it also saves a standby tenant linked to that primary by standbyOf. The subtasks run through
 * run, which chains any number of them into one manual task and waits for its end state. Rollback
 * is tested by appending FailingSubtask. The checks read users through an ObAccessor on the
 * primary and passwords through CredentialService.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.FailingSubtask;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.UserAccessor;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class McStandbyTenantTasksTest {

    @Autowired
    private ObClusterFixture fixture;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ObAccessorFactory obAccessorFactory;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private OcpClusterManager ocpClusterManager;

    @Test
    void aReadonlyUserIsCreatedOnThePrimaryAndItsPasswordStoredForTheWholeRelation() {
        ObClusterEntity cluster = primaryCluster();
        ObTenantEntity primary = fixture.saveTenant(cluster, "p" + System.nanoTime());
        ObTenantEntity standby = standbyOf(primary, cluster);
        Context context = new Context();
        // Only the standby is named and no username or password is given; the assertions expect a
        // user called STANDBYRO to be created on the primary, not on the standby.
        context.put(ContextKey.TENANT_ID, standby.getId());

        assertEquals(TaskState.SUCCESSFUL, run(context, new McCreateStandbyTenantUserTask()));

        assertTrue(obAccessorFactory.createObAccessor(primary.getId()).user().getUser("STANDBYRO").isPresent());
        // The password is looked up by cluster name, tenant name and user name, and the same value
        // must be stored under the standby's name as well, so both ends of the relation share one
        // password.
        String password = credentialService.acquireObPassword(cluster.getName(), primary.getName(), "STANDBYRO");
        assertEquals(password,
                credentialService.acquireObPassword(cluster.getName(), standby.getName(), "STANDBYRO"));
    }

    @Test
    void aReadonlyUserThatExistedBeforeIsKeptWhenTheTaskRollsBack() {
        ObClusterEntity cluster = primaryCluster();
        ObTenantEntity primary = fixture.saveTenant(cluster, "p" + System.nanoTime());
        UserAccessor users = obAccessorFactory.createObAccessor(primary.getId()).user();
        // The user exists before the task runs and has a different password from the one in the
        // context, so this checks that rollback keeps a user the task found rather than made.
        users.createUser("STANDBYRO", "old-pw");
        Context context = new Context();
        context.put(ContextKey.TENANT_ID, standbyOf(primary, cluster).getId());
        context.put(ContextKey.STANDBY_TENANT_READONLY_USERNAME, "STANDBYRO");
        context.put(ContextKey.STANDBY_TENANT_READONLY_PASSWORD, "new-pw");

        // FailingSubtask forces rollback of McCreateStandbyTenantUserTask, and the user must
        // survive it.
        assertEquals(TaskState.FAILED, run(context, new McCreateStandbyTenantUserTask(), new FailingSubtask()));

        assertTrue(users.getUser("STANDBYRO").isPresent());
    }

    @Test
    void theRecoveryDelayOfAStandbyIsChangedAndATenantWithoutPrimaryFails() {
        ObClusterEntity cluster = primaryCluster();
        ObTenantEntity primary = fixture.saveTenant(cluster, "p" + System.nanoTime());
        Context context = new Context();
        context.put(ContextKey.TENANT_ID, standbyOf(primary, cluster).getId());
        // The delay is given as a Long under RECOVERY_DELAY_SECONDS, and the tenant named is the
        // standby linked to a primary.
        context.put(ContextKey.RECOVERY_DELAY_SECONDS, 30L);
        assertEquals(TaskState.SUCCESSFUL, run(context, new McModifyStandbyRecoveryDelayTask()));

        // The same context is rerun with the primary tenant, which has no primary of its own, and
        // the task must then fail.
        context.put(ContextKey.TENANT_ID, primary.getId());
        assertEquals(TaskState.FAILED, run(context, new McModifyStandbyRecoveryDelayTask()));
    }

    @Test
    void theServiceNameIsDeletedOnTheClusterAndClearedInTheRecord() {
        ObClusterEntity cluster = primaryCluster();
        // the name the cluster stand-in knows the tenant by
        ObTenantEntity tenant = fixture.saveTenant(cluster, "tenant1");
        String serviceName = "svc" + System.nanoTime();
        // The service name is unique per run and marked VALID; it is also passed as
        // OLD_SERVICE_NAME, naming the one to delete.
        tenantDaoManager.updateServiceName(tenant.getId(), serviceName, ServiceNameStatus.VALID);
        Context context = new Context();
        context.put(ContextKey.OLD_SERVICE_NAME, serviceName);
        context.put(ContextKey.MC_TENANT_KEY_ID, JsonUtils.toJsonString(
                new McTenantKey(ocpClusterManager.getCurrentOcpClusterId(), tenant.getId())));

        assertEquals(TaskState.SUCCESSFUL, run(context, new McDeleteTenantServiceNameTask()));

        // After success the tenant record holds no service name at all.
        assertNull(tenantDaoManager.nullSafeGetTenant(tenant.getId()).getServiceName());
    }

    /**
     * Reloads the cluster after updateClusterType, so the returned entity carries PRIMARY rather
     * than the type it was first saved with.
     */
    private ObClusterEntity primaryCluster() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        clusterDaoManager.updateClusterType(cluster.getId(), ObClusterType.PRIMARY);
        return clusterDaoManager.nullSafeGetCluster(cluster.getId());
    }

    /**
     * The standby is first saved as an ordinary tenant, then linked to the primary and saved
     * again; this link is what sets it apart from the primary in the recovery delay test.
     */
    private ObTenantEntity standbyOf(ObTenantEntity primary, ObClusterEntity cluster) {
        ObTenantEntity standby = fixture.saveTenant(cluster, "s" + System.nanoTime());
        standby.setPrimaryTenant(primary);
        tenantDaoManager.saveTenant(standby);
        return standby;
    }

    /**
     * Chains the subtasks in argument order behind a template named "mc tenant", submits it with
     * the context and returns the status once TaskWait sees the task end.
     */
    private TaskState run(Context context, Subtask... subtasks) {
        TemplateBuilder builder = new TemplateBuilder().name("mc tenant");
        for (Subtask subtask : subtasks) {
            builder.andThen(subtask);
        }
        long taskId = taskInstanceManager.submitManualTask(builder.build(), context).getId();
        return TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus();
    }
}
