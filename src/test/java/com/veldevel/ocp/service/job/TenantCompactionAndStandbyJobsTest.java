/*
 * Checks tenant compaction and standby jobs against clusters and tenants saved through
 * ObClusterFixture. Most tests tick a job by id and read the published metric_data rows matched on
 * the ob_cluster_name label; one reads the stored compaction entity instead. Operators from
 * SystemObOperatorFactory change the cluster side (switchover, freeze) before the tick, so each
 * test keeps the order save, change, tick, assert.
 */
package com.veldevel.ocp.service.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantCompactionRepository;
import com.veldevel.ocp.core.task.schedule.ScheduledJobRunner;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantCompactionCollectService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompactionStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord.ExecutionStatus;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class TenantCompactionAndStandbyJobsTest {

    @Autowired
    private ScheduledJobRunner runner;
    @Autowired
    private ObClusterFixture fixture;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ObTenantCompactionRepository tenantCompactionRepository;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    @Autowired
    private TenantCompactionCollectService collectService;
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    @Test
    void suspendedCompactionCheckPublishesTheTenantState() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        cluster.setCreator("admin");
        clusterDaoManager.save(cluster);
        fixture.saveTenant(cluster, "tenant1");
        tick("CheckSuspendTenantCompactionJob");
        // The tenant's compaction state is published under the cluster's name as a single 0.
        assertEquals(List.of(0.0), values("tenant_compaction_status", cluster));
    }

    @Test
    void standbyTenantCheckPublishesItsDelay() {
        ObClusterEntity primaryCluster = fixture.saveClusterWithServer().getCluster();
        // Both clusters get a tenant named tenant1; only setPrimaryTenant links the standby to the
        // primary.
        ObTenantEntity primary = fixture.saveTenant(primaryCluster, "tenant1");
        primary.setRole(TenantRole.PRIMARY);
        tenantDaoManager.saveTenant(primary);
        ObClusterEntity standbyCluster = fixture.saveClusterWithServer().getCluster();
        ObTenantEntity standby = fixture.saveTenant(standbyCluster, "tenant1");
        standby.setRole(TenantRole.STANDBY);
        standby.setPrimaryTenant(primary);
        tenantDaoManager.saveTenant(standby);
        tick("CheckAllStandbyTenantJob");
        // Exactly one delay row for the standby cluster, not negative, and none under the primary
        // cluster's name.
        List<Double> delays = values("standby_tenant_actual_delay_seconds", standbyCluster);
        assertEquals(1, delays.size());
        assertTrue(delays.get(0) >= 0);
        assertTrue(values("standby_tenant_actual_delay_seconds", primaryCluster).isEmpty());
    }

    @Test
    void standbyClusterCheckPublishesTheRestoreStatus() {
        ObClusterEntity primary = fixture.saveClusterWithServer().getCluster();
        primary.setType(ObClusterType.PRIMARY);
        primary.setObVersion("3.2.4.0");
        clusterDaoManager.save(primary);
        // a cluster of its name with an id of its own, switched over to standby
        ObClusterEntity standby = fixture.saveClusterWithServer().getCluster();
        standby.setName(primary.getName());
        standby.setObClusterId(2L);
        clusterDaoManager.save(standby);
        // The switchover runs on the operator keyed by the standby's metadb id, before the tick,
        // so the job sees a standby.
        systemObOperatorFactory.createClusterOperator(standby.getId()).switchoverToStandby();
        tick("CheckAllStandbyClusterJob");
        // Both clusters share a name, so this pattern matches rows of either; exactly one row of 0
        // must exist.
        assertEquals(List.of(0.0), values("standby_cluster_restore_status_code", primary));
    }

    @Test
    void majorCompactionsAreCollectedAndStored() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        ObTenantEntity tenant = fixture.saveTenant(cluster, "tenant1");
        // The collect task must leave a compaction row for the tenant, owned by the cluster and
        // IDLE.
        tick("CollectAllTenantCompactionTask");
        ObTenantCompactionEntity stored = tenantCompactionRepository.findByTenantId(tenant.getId()).orElseThrow();
        assertEquals(cluster.getId(), stored.getClusterId());
        assertEquals(ObTenantCompactionStatus.IDLE, stored.getStatus());
    }

    @Test
    void miniCompactionsAreCounted() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        fixture.saveTenant(cluster, "tenant1");
        // Freezing tenant1 before the run gives a mini compaction to count.
        systemObOperatorFactory.createCompactionOperator(cluster.getId()).freezeTenant("tenant1");
        tick("CollectAllTenantMiniCompactionTask");
        // the run stops at the first cluster of the shared metadb it cannot reach, so the saved
        // cluster is collected as the run collects each cluster
        collectService.collectMiniCompaction(clusterDaoManager.nullSafeGetCluster(cluster.getId()),
                System.currentTimeMillis() / 1000);
        // Both the tick and the direct call may have published rows under this name, so there can
        // be several; every one must be 1.0, and the list itself is the failure message.
        List<Double> counts = values(TenantCompactionCollectService.MINI_COMPACTION_COUNT_METRIC, cluster);
        assertFalse(counts.isEmpty());
        assertTrue(counts.stream().allMatch(count -> count == 1.0), counts.toString());
    }

    /**
     * Ticks the job once and fails unless the runner records SUCCESS.
     */
    private void tick(String jobId) {
        assertEquals(ExecutionStatus.SUCCESS, runner.tick(jobId).getStatus());
    }

    /**
     * Matches rows by cluster name, not id, so clusters that share a name share rows.
     */
    private List<Double> values(String metric, ObClusterEntity cluster) {
        return monitorJdbcTemplate.queryForList("SELECT value FROM metric_data WHERE metric_name = ? AND labels LIKE ?",
                Double.class, metric, "%\"ob_cluster_name\":\"" + cluster.getName() + "\"%");
    }
}
