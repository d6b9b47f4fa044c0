/*
 * Ticks cluster-wide sync and check jobs through ScheduledJobRunner and checks what they write
 * back: cluster version and server states, tenant rows, the root service JSON, and metric_data
 * rows keyed by the ob_cluster_id label. Clusters come from ObClusterFixture, and most tests give
 * them a nanoTime-based ob cluster id so their metric rows do not mix with other clusters'. Host
 * operations stop and start observer processes between ticks, so each check reflects the state at
 * the time of its tick.
 */
package com.veldevel.ocp.service.job.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.schedule.ScheduledJobRunner;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.CreateTenantInput;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord.ExecutionStatus;
import com.veldevel.ocp.service.ob.obsdk.mock.operator.MockClusterTenantOperator;
import com.veldevel.ocp.service.ob.obsdk.mock.operator.MockTopologyClusterOperator;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class ShardingClusterJobsTest {

    @Autowired
    private ScheduledJobRunner runner;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ObClusterFixture fixture;
    @Autowired
    private HostOperationService hostOperationService;
    @Autowired
    private ClusterHostOperationService clusterHostOperationService;
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    /**
     * The cluster's server whose observer runs is RUNNING, the one whose observer never started is not.
     */
    @Test
    void clusterSyncTakesVersionAndServerStates() {
        ObServerEntity running = fixture.saveClusterWithServer();
        ObClusterEntity cluster = running.getCluster();
        // A fresh ob cluster id keeps this cluster's ob_cluster_id label apart from others in the
        // shared metric rows.
        cluster.setObClusterId(System.nanoTime() % 1_000_000_000L);
        clusterDaoManager.save(cluster);
        // The second server gets a host of its own and is saved as RUNNING, but no observer is
        // started for it.
        ObServerEntity stopped = new ObServerEntity();
        stopped.setCluster(cluster);
        stopped.setZone(clusterDaoManager.nullSafeGetZone(cluster.getId(), "zone1"));
        stopped.setIp(fixture.saveHost().getInnerIpAddress());
        stopped.setPort(2882);
        stopped.setSqlPort(2881);
        stopped.setStatus(ObServerStatus.RUNNING);
        clusterDaoManager.save(stopped);
        tick("SyncAllClustersJob");
        ObClusterEntity synced = clusterDaoManager.nullSafeGetCluster(cluster.getId());
        // The sync replaces the saved version with 2.2.0, the version the cluster reports.
        assertEquals("2.2.0", synced.getObVersion());
        // toMap throws on a duplicate key, so the two servers must have distinct IPs.
        Map<String, ObServerStatus> states = synced.getServers().stream()
                .collect(Collectors.toMap(ObServerEntity::getIp, ObServerEntity::getStatus));
        assertEquals(Map.of(running.getIp(), ObServerStatus.RUNNING, stopped.getIp(), ObServerStatus.UNAVAILABLE),
                states);
        assertEquals(List.of(1.0), values("ob_cluster_sync", cluster));
    }

    @Test
    void tenantSyncAddsTheClusterTenantsOnce() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        // The tenant is created on the operator keyed by the cluster's name and ob cluster id, so
        // the sync job finds it on this cluster.
        CreateTenantInput input = new CreateTenantInput();
        input.setName("t" + System.nanoTime());
        input.setLocality("FULL{1}@zone1");
        input.setMode("MYSQL");
        new MockClusterTenantOperator(MockTopologyClusterOperator.key(cluster.getName(), cluster.getObClusterId()))
                .createTenant(input);
        // Two rounds of two ticks running at once; the tenant list must still hold only sys and
        // the new tenant, each once.
        for (int i = 0; i < 2; i++) {
            // runAsync runs the second tick on the common pool; join waits for it and rethrows its
            // failure wrapped in CompletionException.
            CompletableFuture<Void> other = CompletableFuture.runAsync(() -> tick("SyncAllTenantInfoJob"));
            tick("SyncAllTenantInfoJob");
            other.join();
        }
        List<String> names = tenantDaoManager.listTenant(cluster.getId()).stream().map(ObTenantEntity::getName)
                .sorted().toList();
        assertEquals(List.of("sys", input.getName()), names);
        // The syncs leave the cluster RUNNING.
        assertEquals(ObClusterStatus.RUNNING, clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus());
    }

    @Test
    void rootServiceListIsRefreshedFromTheCluster() {
        ObServerEntity server = fixture.saveClusterWithServer();
        ObClusterEntity cluster = server.getCluster();
        cluster.setType(ObClusterType.PRIMARY);
        clusterDaoManager.save(cluster);
        tick("RefreshRsListJob");
        // a run ends at the first cluster that throws (other tests' clusters lack credentials): this one alone
        assertEquals(1, new RefreshRsListJob().run(
                List.of((ObClusterOverviewEntity) clusterDaoManager.nullSafeGetClusterOverview(cluster.getId()))));
        String json = clusterDaoManager.nullSafeGetCluster(cluster.getId()).getRootserverJson();
        // The JSON must exist and contain the server's IP; the JSON itself is the failure message.
        assertTrue(json != null && json.contains(server.getIp()), json);
    }

    @Test
    void checksPublishTheirMetrics() {
        ObClusterEntity primary = cluster(ObClusterType.PRIMARY, "4.2.1.0");
        ObClusterEntity standby = cluster(ObClusterType.STANDBY, "4.2.1.0");
        tick("CheckClusterStatusJob");
        assertEquals(List.of(1.0), values("ob_cluster_status_check", primary));
        tick("CheckClusterCgroupValueJob");
        // One cgroup row for the primary; its value is not checked.
        assertEquals(1, values("cluster_cgroup_value", primary).size());
        tick("CheckStandbyClusterInfoJob");
        // The standby publishes a delay of 2.45, the primary none.
        assertEquals(List.of(2.45), values("sync_delay_time", standby));
        assertFalse(values("sync_delay_time", primary).iterator().hasNext());
    }

    /**
     * A cluster whose observer stopped refuses the connection; once its observer runs again it connects.
     */
    @Test
    void clusterStatusFollowsItsObserver() {
        ObServerEntity server = fixture.saveClusterWithServer();
        ObClusterEntity cluster = server.getCluster();
        cluster.setObClusterId(System.nanoTime() % 1_000_000_000L);
        clusterDaoManager.save(cluster);
        // Stopping the observer on SQL port 2881 makes the next check publish 0.
        hostOperationService.forceStopProcess(server.getHostId(), "observer", 2881);
        tick("CheckClusterStatusJob");
        assertEquals(List.of(0.0), values("ob_cluster_status_check", cluster));
        // The observer is restarted from the server's install and run paths as admin in NORMAL
        // mode, so the next tick publishes 1.
        clusterHostOperationService.startObServerProcess(server.getHostId(), ObPath.builder()
                .installPath(server.getInstallPath()).runPath(server.getRunPath()).build(), "admin",
                ObServerStartupMode.NORMAL, null);
        tick("CheckClusterStatusJob");
        // The query has no ORDER BY, so the rows are sorted before the compare: one 0, one 1.
        assertEquals(List.of(0.0, 1.0), values("ob_cluster_status_check", cluster).stream().sorted().toList());
    }

    /**
     * Ticks the job once and fails unless the runner records SUCCESS.
     */
    private void tick(String jobId) {
        assertEquals(ExecutionStatus.SUCCESS, runner.tick(jobId).getStatus());
    }

    /**
     * A running cluster whose observer runs, of the type and version.
     */
    private ObClusterEntity cluster(ObClusterType type, String version) {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        // Each call gives a new nanoTime-based id, so the primary and standby labels differ.
        cluster.setObClusterId(System.nanoTime() % 1_000_000_000L);
        cluster.setType(type);
        cluster.setObVersion(version);
        clusterDaoManager.save(cluster);
        return cluster;
    }

    /**
     * Matches by ob_cluster_id, which is why the tests first give each cluster a unique id.
     */
    private List<Double> values(String metric, ObClusterEntity cluster) {
        return monitorJdbcTemplate.queryForList("SELECT value FROM metric_data WHERE metric_name = ? AND labels LIKE ?",
                Double.class, metric, "%\"ob_cluster_id\":\"" + cluster.getObClusterId() + "\"%");
    }
}
