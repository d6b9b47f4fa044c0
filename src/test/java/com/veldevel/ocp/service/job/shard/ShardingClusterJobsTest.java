package com.veldevel.ocp.service.job.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.schedule.ScheduledJobRunner;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.CreateTenantInput;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord.ExecutionStatus;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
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
    private CredentialService credentialService;
    @Autowired
    private ObClusterFixture fixture;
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
        cluster.setObClusterId(System.nanoTime() % 1_000_000_000L);
        clusterDaoManager.save(cluster);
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
        assertEquals("2.2.0", synced.getObVersion());
        Map<String, ObServerStatus> states = synced.getServers().stream()
                .collect(Collectors.toMap(ObServerEntity::getIp, ObServerEntity::getStatus));
        assertEquals(Map.of(running.getIp(), ObServerStatus.RUNNING, stopped.getIp(), ObServerStatus.UNAVAILABLE),
                states);
        assertEquals(List.of(1.0), values("ob_cluster_sync", cluster));
    }

    @Test
    void tenantSyncAddsTheClusterTenantsOnce() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        CreateTenantInput input = new CreateTenantInput();
        input.setName("t" + System.nanoTime());
        input.setLocality("FULL{1}@zone1");
        input.setMode("MYSQL");
        new MockClusterTenantOperator(MockTopologyClusterOperator.key(cluster.getName(), cluster.getObClusterId()))
                .createTenant(input);
        for (int i = 0; i < 2; i++) {
            CompletableFuture<Void> other = CompletableFuture.runAsync(() -> tick("SyncAllTenantInfoJob"));
            tick("SyncAllTenantInfoJob");
            other.join();
        }
        List<String> names = tenantDaoManager.listTenant(cluster.getId()).stream().map(ObTenantEntity::getName)
                .sorted().toList();
        assertEquals(List.of("sys", input.getName()), names);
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
        assertTrue(json != null && json.contains(server.getIp()), json);
    }

    @Test
    void checksPublishTheirMetrics() {
        ObClusterEntity primary = cluster(ObClusterType.PRIMARY, "4.2.1.0");
        ObClusterEntity standby = cluster(ObClusterType.STANDBY, "4.2.1.0");
        tick("CheckClusterStatusJob");
        assertEquals(List.of(1.0), values("ob_cluster_status_check", primary));
        tick("CheckClusterCgroupValueJob");
        assertEquals(1, values("cluster_cgroup_value", primary).size());
        tick("CheckStandbyClusterInfoJob");
        assertEquals(List.of(2.45), values("sync_delay_time", standby));
        assertFalse(values("sync_delay_time", primary).iterator().hasNext());
    }

    private void tick(String jobId) {
        assertEquals(ExecutionStatus.SUCCESS, runner.tick(jobId).getStatus());
    }

    /**
     * A running cluster with two servers, and the passwords of the users the jobs connect as.
     */
    private ObClusterEntity cluster(ObClusterType type, String version) {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("shard" + System.nanoTime());
        cluster.setObClusterId(System.nanoTime() % 1_000_000_000L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        cluster.setType(type);
        cluster.setObVersion(version);
        clusterDaoManager.save(cluster);
        ObZoneEntity zone = new ObZoneEntity();
        zone.setCluster(cluster);
        zone.setName("zone1");
        zone.setStatus(ObZoneStatus.RUNNING);
        clusterDaoManager.save(zone);
        for (String ip : List.of("1.1.1.1", "9.9.9.9")) {
            ObServerEntity server = new ObServerEntity();
            server.setCluster(cluster);
            server.setZone(zone);
            server.setIp(ip);
            server.setPort(2882);
            server.setSqlPort(2881);
            server.setStatus(ObServerStatus.RUNNING);
            clusterDaoManager.save(server);
        }
        for (String user : List.of("ocp_monitor", "root")) {
            CreateCredentialParam param = new CreateCredentialParam();
            param.setTargetType(AccessTargetType.OB);
            param.setValidate(false);
            param.setName(cluster.getName() + user);
            param.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(cluster.getId())
                    .clusterName(cluster.getName()).tenantName("sys").username(user).password("pw").build());
            credentialService.createCredential(param);
        }
        return cluster;
    }

    private List<Double> values(String metric, ObClusterEntity cluster) {
        return monitorJdbcTemplate.queryForList("SELECT value FROM metric_data WHERE metric_name = ? AND labels LIKE ?",
                Double.class, metric, "%\"ob_cluster_id\":\"" + cluster.getObClusterId() + "\"%");
    }
}
