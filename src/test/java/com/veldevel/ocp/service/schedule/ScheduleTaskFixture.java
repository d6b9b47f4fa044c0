/*
 * Static helpers the schedule tests call in order. loginAdmin puts an authenticated user into
 * SecurityContextHolder. ensureTemplate saves the template row once. clusterWithTenant saves a
 * running cluster with one normal tenant. param builds a ScheduleTaskParam that targets that
 * cluster by id. The user's username is what ScheduleTaskServiceTest expects as the creator of a
 * triggered task. The template's localized name is what it expects as the instance's template
 * name.
 */
package com.veldevel.ocp.service.schedule;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.task.TaskTemplateRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskTemplateEntity;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.task.engine.constants.ScheduleTaskType;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceType;
import com.veldevel.ocp.service.schedule.model.ScheduleTaskParam;
import com.veldevel.ocp.service.schedule.model.TenantScheduleResourceParam;

import java.util.List;
import java.util.Set;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Test data of schedule tasks: an administrator, the test template's row, and a cluster with one
 * tenant for the schedules to work on.
 */
public final class ScheduleTaskFixture {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private ScheduleTaskFixture() {}

    /**
     * Builds a user with a single admin role holding the ADMIN permission and installs it as the
     * current authentication. Credentials are null and authorities come from the
     * AuthenticatedUser. The context stays set until a caller clears it, as the service test does
     * after each test.
     */
    public static void loginAdmin() {
        RoleEntity role = new RoleEntity();
        role.setName("admin");
        role.setPermissions(Set.of("ADMIN"));
        UserEntity entity = new UserEntity();
        // Fixed user id 1 and organization 1. Only the username "schedule_admin" is checked by the
        // tests.
        entity.setId(1L);
        entity.setUsername("schedule_admin");
        entity.setOrganizationId(1L);
        entity.setRoles(List.of(role));
        AuthenticatedUser user = new AuthenticatedUser(entity);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }

    /**
     * The lookup and the save run under the class lock, so two callers in this JVM cannot both
     * find the row missing and save it twice.
     */
    public static synchronized void ensureTemplate(TaskTemplateRepository repository) {
        if (repository.findByName(TestScheduleTemplate.NAME).isEmpty()) {
            TaskTemplateEntity template = new TaskTemplateEntity();
            template.setName(TestScheduleTemplate.NAME);
            // The localized name is JSON keyed by locale. Both entries read "Test schedule", the
            // name the service test expects on its instances.
            template.setNameI18n("{\"en_US\":\"Test schedule\",\"zh_CN\":\"Test schedule\"}");
            repository.save(template);
        }
    }

    /**
     * A new cluster with one tenant; returns the cluster id.
     */
    public static Long clusterWithTenant(ClusterDaoManager clusterDaoManager, TenantDaoManager tenantDaoManager) {
        ObClusterEntity cluster = new ObClusterEntity();
        // nanoTime makes the name unique per call. The ob cluster id is fixed at 1.
        cluster.setName("sched" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        // The id is read from the same object after save, so this relies on save assigning the id
        // to it.
        clusterDaoManager.save(cluster);
        ObTenantEntity tenant = new ObTenantEntity();
        tenant.setObCluster(cluster);
        tenant.setName("t1");
        // The tenant is linked to the cluster before saving, with ob tenant id 1001 and status
        // NORMAL.
        tenant.setObTenantId(1001L);
        tenant.setStatus(TenantStatus.NORMAL);
        tenantDaoManager.saveTenant(tenant);
        return cluster.getId();
    }

    /**
     * A schedule of the test template on every tenant of the cluster.
     */
    public static ScheduleTaskParam param(String name, Long clusterId, ScheduleType type, String rule,
            TaskDefinitionStatus status) {
        // Nests the cluster id inside an include target inside the target list. No exclude targets
        // are set.
        TenantScheduleResourceParam.ClusterResourceIdentifier cluster =
                new TenantScheduleResourceParam.ClusterResourceIdentifier();
        cluster.setClusterId(clusterId);
        TenantScheduleResourceParam.MultiTenantResourceIdentifier include =
                new TenantScheduleResourceParam.MultiTenantResourceIdentifier();
        include.setCluster(cluster);
        TenantScheduleResourceParam.TenantScheduleResourceTarget target =
                new TenantScheduleResourceParam.TenantScheduleResourceTarget();
        target.setIncludeTargets(List.of(include));
        TenantScheduleResourceParam resources = new TenantScheduleResourceParam();
        resources.setTargets(List.of(target));

        ScheduleTaskParam param = new ScheduleTaskParam();
        param.setName(name);
        // RESOURCE_OPS_TASK is the task type of every schedule built here, whatever schedule type
        // and rule the caller passes.
        param.setTaskType(ScheduleTaskType.RESOURCE_OPS_TASK.getTaskType());
        param.setScheduleResourceType(ScheduleResourceType.TENANT);
        param.setScheduleResourceParam(resources);
        param.setScheduleType(type);
        param.setScheduleRule(rule);
        param.setStatus(status);
        // CONCURRENT block strategy.
        param.setExecutorBlockStrategy("CONCURRENT");
        // The template code is the template's name, the same name ensureTemplate saved and the
        // service test registers for TENANT.
        param.setTemplateCode(TestScheduleTemplate.NAME);
        return param;
    }
}
