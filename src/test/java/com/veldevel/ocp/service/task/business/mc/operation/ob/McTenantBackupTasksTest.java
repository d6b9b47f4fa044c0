/*
 * Tests backup and restore subtasks for tenants in multi-cluster operations. It covers setting the
 * log archive destination and starting log backup, starting a full backup directly and through a
 * remote call, and restoring a standby tenant from a primary's backups. Backup state lives in
 * MockBackupClusters, keyed by cluster name and tenant name for tenants, by destination URL for
 * backup sets and by cluster name for restores. Tests seed that state before a run and read it
 * afterwards. ossConfig builds OSS configs whose secret model shows up in destinations as a query
 * string. run chains subtasks into one manual task and returns the ended TaskInstance, so tests
 * can read values the subtasks put in its context.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.backup.core.obsdk.mock.MockBackupClusters;
import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
import com.veldevel.ocp.backup.enums.BackupStorageType;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.ObjectStorageSecretModel;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.service.task.business.ObClusterFixture;
import com.veldevel.ocp.service.task.util.BackupConfigContextUtils;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class McTenantBackupTasksTest {

    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ObClusterFixture fixture;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private OcpClusterManager ocpClusterManager;
    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Test
    void setsTheLogBackupDestAndStartsTheLogBackup() {
        ObTenantEntity tenant = saveTenant(savePrimaryCluster());
        // The log URL includes the tenant name, so each run archives to its own path.
        BackupConfig config = ossConfig("oss://bucket/" + tenant.getName() + "/log");
        Context context = new Context();
        // The tenant is named by a McTenantKey JSON under START_LOG_BACKUP_MC_TENANT_KEY, and
        // BackupConfigContextUtils adds the log config to the same context.
        context.put(ContextKey.START_LOG_BACKUP_MC_TENANT_KEY,
                JsonUtils.toJsonString(new McTenantKey(ocpClusterManager.getCurrentOcpClusterId(), tenant.getId())));
        BackupConfigContextUtils.putLogBackupConfig(context, config);

        assertEquals(TaskState.SUCCESSFUL,
                run(context, new McSetLogBackupDestTask(), new McStartTenantLogBackupTask()).getStatus());
        MockBackupClusters.TenantBackup backup =
                MockBackupClusters.tenant(tenant.getObCluster().getName(), tenant.getName());
        assertEquals(config.getLogBackupUrl() + "?host=oss.example&access_id=ak&access_key=sk",
                backup.getLogArchiveDest());
        assertTrue(backup.isLogBackupDoing());
        // The metadb row for the tenant stores the bare log URL, without the secret query string
        // the cluster receives.
        assertEquals(config.getLogBackupUrl(), metaJdbcTemplate.queryForObject(
                "SELECT log_backup_url FROM mc_tenant_log_backup_storage WHERE tenant_id = ?", String.class,
                tenant.getId()));
    }

    @Test
    void startsAFullBackupAndRecordsItsTask() {
        ObTenantEntity tenant = saveTenant(savePrimaryCluster());
        String dest = "file:///backup/" + tenant.getName() + "/data";
        // The data backup destination is set on the tenant's backup state before the run, and the
        // backup sets are later counted under this same URL.
        MockBackupClusters.tenant(tenant.getObCluster().getName(), tenant.getName()).setDataBackupDest(dest);
        Context context = new Context();
        context.put(ContextKey.TENANT_ID, tenant.getId());

        TaskInstance task = run(context, new StartTenantFullBackupTask());
        assertEquals(TaskState.SUCCESSFUL, task.getStatus());
        // StartTenantFullBackupTask leaves the id of a further task under WAIT_TASK_INSTANCE_ID;
        // the test waits for that task too before counting backup sets.
        long backupTaskId = task.getContext().getLong(ContextKey.WAIT_TASK_INSTANCE_ID);
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, backupTaskId).getStatus());
        assertEquals(1, MockBackupClusters.backupSets(dest).size());
    }

    @Test
    void startsAFullBackupThroughARemoteCall() {
        ObTenantEntity tenant = saveTenant(savePrimaryCluster());
        String dest = "file:///backup/" + tenant.getName() + "/data";
        MockBackupClusters.tenant(tenant.getObCluster().getName(), tenant.getName()).setDataBackupDest(dest);
        Context context = new Context();
        context.put(ContextKey.TENANT_ID, tenant.getId());
        // Caller and executor are both this OCP instance's cluster id, so the remote call is made
        // from and to the same instance.
        context.put(ContextKey.MC_OPERATION_REMOTE_CALL_CALLER_ID, ocpClusterManager.getCurrentOcpClusterId());
        context.put(ContextKey.MC_OPERATION_REMOTE_CALL_EXECUTOR_ID, ocpClusterManager.getCurrentOcpClusterId());

        // the remote call is checked once a minute, the backup task inside it as well
        long taskId = taskInstanceManager.submitManualTask(new TemplateBuilder().name("remote full backup")
                .andThen(new RemoteStartTenantFullBackupTask()).build(), context).getId();
        // The outer task ends only after the remote call does, and exactly one backup set is then
        // expected at the destination.
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, taskId, 200).getStatus());
        assertEquals(1, MockBackupClusters.backupSets(dest).size());
    }

    @Test
    void restoresAStandbyTenantFromThePrimaryBackups() {
        ObClusterEntity primaryCluster = savePrimaryCluster();
        ObTenantEntity primary = saveTenant(primaryCluster);
        ObClusterEntity standbyCluster = fixture.saveClusterWithServer().getCluster();
        // Neither config has a log URL; the assertions below expect the destinations to be built
        // from the primary's cluster and tenant instead.
        BackupConfig dataConfig = ossConfig(null);
        BackupConfig logConfig = ossConfig(null);
        String tenantPath = "oss://bucket/" + primaryCluster.getName() + "/1/" + primary.getName() + "_"
                + primary.getObTenantId();
        // the primary archives its log and has one full backup since
        MockBackupClusters.TenantBackup backup =
                MockBackupClusters.tenant(primaryCluster.getName(), primary.getName());
        // The seed gives the primary an active log archive at the tenant path and one backup set
        // with an end time under its data path.
        backup.setLogBackupDoing(true);
        MockBackupClusters.startLogArchive(tenantPath + "/log", backup);
        MockBackupClusters.newBackupSet(tenantPath + "/data").setEndTime(OffsetDateTime.now());

        String standbyName = "s" + System.nanoTime();
        CreateStandbyTenantParam.ZoneParam zone = new CreateStandbyTenantParam.ZoneParam();
        zone.setName("zone1");
        // The standby is requested in zone1 of the standby cluster with zone1 as primary zone; its
        // nanoTime name lets the restore be picked out below by destination tenant name.
        CreateStandbyTenantParam param = CreateStandbyTenantParam.builder().name(standbyName)
                .primaryOcpClusterId(ocpClusterManager.getCurrentOcpClusterId()).primaryTenantId(primary.getId())
                .standbyClusterId(standbyCluster.getId()).zones(List.of(zone)).primaryZone("zone1").build();
        ResourcePool pool = new ResourcePool();
        // The pool name must come back as the restore's resource pool list.
        pool.setName(standbyName + "_pool");
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, standbyCluster.getId());
        context.put(ContextKey.RESOURCE_POOL_LIST_JSON, JsonUtils.toJsonString(List.of(pool)));
        context.put(ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON, JsonUtils.toJsonString(param));
        context.put(ContextKey.BACKUP_CONFIG_JSON, JsonUtils.toJsonString(dataConfig));
        BackupConfigContextUtils.putLogBackupConfig(context, logConfig);

        TaskInstance task = run(context, new McRestoreStandbyTenantTask());
        assertEquals(TaskState.SUCCESSFUL, task.getStatus());
        // The restore job id is read from the ended task's context and must match the job id
        // recorded on the restore.
        Long jobId = task.getContext().getLong(ContextKey.RESTORE_TENANT_JOB_ID);
        assertNotNull(jobId);
        ObRestoreOption restore = MockBackupClusters.restores(standbyCluster.getName()).stream()
                .filter(r -> standbyName.equals(r.getDestinationTenantName())).findFirst().orElseThrow();
        assertEquals(jobId, restore.getRestoreJobId());
        assertEquals(primary.getName(), restore.getSourceTenantName());
        // Both destinations carry the same secret query string as in the log backup test, built
        // from ossConfig's secret model.
        assertEquals(tenantPath + "/data?host=oss.example&access_id=ak&access_key=sk",
                restore.getDataBackupDestination());
        assertEquals(tenantPath + "/log?host=oss.example&access_id=ak&access_key=sk",
                restore.getLogArchiveDestination());
        assertEquals(standbyName + "_pool", restore.getResourcePoolList());
        // The restore point must not lie after the moment of the check.
        assertFalse(restore.getRestoreOffsetDateTime().isAfter(OffsetDateTime.now()));
    }

    /**
     * Chains the subtasks in order behind a template named "mc tenant backup" and returns the
     * whole ended TaskInstance, so callers can read context values such as WAIT_TASK_INSTANCE_ID
     * or RESTORE_TENANT_JOB_ID.
     */
    private TaskInstance run(Context context, Subtask... subtasks) {
        TemplateBuilder builder = new TemplateBuilder().name("mc tenant backup");
        for (Subtask subtask : subtasks) {
            builder.andThen(subtask);
        }
        long taskId = taskInstanceManager.submitManualTask(builder.build(), context).getId();
        return TaskWait.waitForEnd(taskInstanceManager, taskId);
    }

    /**
     * Reloads the cluster after the type change, so the returned entity carries PRIMARY.
     */
    private ObClusterEntity savePrimaryCluster() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        clusterDaoManager.updateClusterType(cluster.getId(), ObClusterType.PRIMARY);
        return clusterDaoManager.nullSafeGetCluster(cluster.getId());
    }

    private ObTenantEntity saveTenant(ObClusterEntity cluster) {
        return fixture.saveTenant(cluster, "t" + System.nanoTime());
    }

    private BackupConfig ossConfig(String logBackupUrl) {
        return BackupConfig.builder().backupStorageType(BackupStorageType.OSS).storageUrl("oss://bucket")
                .logBackupUrl(logBackupUrl)
                .ossSecretModel(new ObjectStorageSecretModel("oss.example", "ak", "sk")).build();
    }
}
