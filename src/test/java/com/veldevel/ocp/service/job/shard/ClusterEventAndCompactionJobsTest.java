/*
 * Tests sharding cluster jobs one cluster at a time: each job is built with new, its id is checked
 * against the runner's registered jobs, and it runs through run or processCluster on the overview
 * of a fixture cluster. Results come from the metadb (events, compaction rows, alarms) through
 * jdbcTemplate and from metric_data through monitorJdbcTemplate. The contingency tests save a
 * config that targets a cluster and delete it in finally, so it is removed even when an assert
 * fails.
 */
package com.veldevel.ocp.service.job.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.configurl.standin.ConfigServerStandIn;
import com.veldevel.ocp.core.constant.ob.cluster.RootServerRole;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterCompactionRepository;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.core.task.schedule.ScheduledJobRunner;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.selfcure.contingency.ContingencyConfigEntity;
import com.veldevel.ocp.selfcure.contingency.ContingencyConfigRepository;
import com.veldevel.ocp.selfcure.contingency.TargetMatcher;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class ClusterEventAndCompactionJobsTest {

    @Autowired
    private ScheduledJobRunner runner;
    @Autowired
    private ObClusterFixture fixture;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ObClusterCompactionRepository clusterCompactionRepository;
    @Autowired
    private ContingencyConfigRepository contingencyConfigRepository;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;
    @Autowired
    private HostOperationService hostOperationService;

    @Test
    void systemEventsAreSynced() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        runOn(new SyncSystemEventJob(), cluster);
        // Only ROOT_SERVICE events of this cluster are read, and ORDER BY module makes the list
        // comparable.
        List<String> modules = jdbcTemplate.queryForList(
                "SELECT module FROM ob_cluster_event WHERE cluster_id = ? AND source = 'ROOT_SERVICE' ORDER BY module",
                String.class, cluster.getId());
        // A single sync must give five events, one per module.
        assertEquals(List.of("module1", "module2", "module3", "module4", "module5"), modules);
    }

    @Test
    void clusterCompactionIsCollectedAndStored() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        cluster.setObVersion("3.2.4.0");
        clusterDaoManager.save(cluster);
        runOn(new CollectAllClustersCompactionJob(), cluster);
        // The row is looked up by frozen version 10 and must show last merged version 9 and status
        // IDLE.
        ObClusterCompactionEntity stored =
                clusterCompactionRepository.findByClusterIdAndFrozenVersion(cluster.getId(), 10L).orElseThrow();
        assertEquals(9L, stored.getLastMergedVersion());
        assertEquals("IDLE", stored.getMergeStatus());
    }

    @Test
    void rootServersAreComparedWithTheConfigServers() throws Exception {
        ObServerEntity server = fixture.saveClusterWithServer();
        ObClusterEntity cluster = server.getCluster();
        CheckClusterRootServersJob job = new CheckClusterRootServersJob();
        // RETRY_WAIT_TIME is zeroed on this one instance, which both the run through runOn and the
        // later processCluster call use.
        job.setRETRY_WAIT_TIME(0);
        try (ConfigServerStandIn configServer = new ConfigServerStandIn()) {
            ParameterOperator parameters = systemObOperatorFactory.createParameterOperator(cluster.getId());
            // obconfig_url points at the open config server, and rootservice_list names only the
            // fixture server, with ports 2882 and 2881.
            parameters.setClusterParameter("obconfig_url", configServer.getConfigUrl());
            parameters.setClusterParameter("rootservice_list", server.getIp() + ":2882:2881");
            // The config server lists the same address as leader, so the run raises no alarm.
            configServer.putRsList(cluster.getObClusterId(), List.of(rootServer(server.getIp() + ":2882")));
            runOn(job, cluster);
            assertEquals(0, alarms(cluster));

            // Once the config server names another address, processCluster returns false and one
            // ob_cluster_rs_not_same alarm is counted.
            configServer.putRsList(cluster.getObClusterId(), List.of(rootServer("1.1.1.2:2882")));
            assertFalse(job.processCluster(overview(cluster)));
            assertEquals(1, alarms(cluster));
        }
    }

    /**
     * Builds a LEADER root server at the address with SQL port 2881, the port named in
     * rootservice_list.
     */
    private static RootServer rootServer(String address) {
        RootServer rs = new RootServer();
        rs.setAddress(address);
        rs.setRole(RootServerRole.LEADER);
        rs.setSql_port(2881);
        return rs;
    }

    /**
     * Counts ob_cluster_rs_not_same alarms whose labels contain the cluster name as a quoted
     * string.
     */
    private int alarms(ObClusterEntity cluster) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ocp_alarm WHERE alarm_type = 'ob_cluster_rs_not_same'"
                + " AND labels LIKE ?", Integer.class, "%\"" + cluster.getName() + "\"%");
    }

    @Test
    void contingencyCheckCoversOnlyTheClustersItsConfigsTarget() {
        ObClusterEntity target = fixture.saveClusterWithServer().getCluster();
        ObClusterEntity other = fixture.saveClusterWithServer().getCluster();
        // Both clusters get a PRIMARY tenant1, so they differ only in whether the config targets
        // them.
        for (ObClusterEntity cluster : List.of(target, other)) {
            ObTenantEntity tenant = fixture.saveTenant(cluster, "tenant1");
            tenant.setRole(TenantRole.PRIMARY);
            tenantDaoManager.saveTenant(tenant);
        }
        ContingencyConfigEntity config = contingencyConfig(target);
        try {
            CheckContingencyTenantSqlPortListenJob job = new CheckContingencyTenantSqlPortListenJob();
            // customFilter keeps only the clusters a config targets: target stays, other is
            // dropped.
            List<ObClusterOverviewEntity> covered = job.customFilter(List.of(overview(target), overview(other)));
            assertEquals(List.of(target.getId()), covered.stream().map(ObClusterOverviewEntity::getId).toList());
            // a primary tenant takes no part, so there is nothing to probe
            assertTrue(job.processCluster(covered.get(0)));
        } finally {
            contingencyConfigRepository.delete(config);
        }
    }

    @Test
    void aStandbyTenantIsConnectableWhileAServerOfItsUnitsListensOnItsSqlPort() {
        ObServerEntity server = fixture.saveClusterWithServer();
        ObClusterEntity cluster = server.getCluster();
        ObTenantEntity tenant = fixture.saveTenant(cluster, "tenant1");
        // The tenant becomes STANDBY with a VALID service name before the config is saved.
        tenant.setRole(TenantRole.STANDBY);
        tenantDaoManager.saveTenant(tenant);
        tenantDaoManager.updateServiceName(tenant.getId(), "svc" + tenant.getId(), ServiceNameStatus.VALID);
        ContingencyConfigEntity config = contingencyConfig(cluster);
        try {
            CheckContingencyTenantSqlPortListenJob job = new CheckContingencyTenantSqlPortListenJob();
            // With the observer running, the first call publishes 1.
            assertTrue(job.processCluster(overview(cluster)));
            // Stopping the observer on SQL port 2881 makes the second call publish 0; both calls
            // still return true.
            hostOperationService.forceStopProcess(server.getHostId(), "observer", 2881);
            assertTrue(job.processCluster(overview(cluster)));
            // ORDER BY id puts the rows in call order: 1.0, then 0.0.
            assertEquals(List.of(1.0, 0.0), monitorJdbcTemplate.queryForList("SELECT value FROM metric_data"
                    + " WHERE metric_name = 'ob_tenant_any_unit_connectable' AND labels LIKE ? ORDER BY id",
                    Double.class, "%\"tenant_id\":\"" + tenant.getId() + "\"%"));
        } finally {
            contingencyConfigRepository.delete(config);
        }
    }

    @Test
    void aStandbyTenantWithoutUnitsIsReportedConnectable() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        // no tenant of the cluster has this id, so the tenant has no units
        ObTenantEntity tenant = fixture.saveTenant(cluster, "tenant1", 9999L);
        tenant.setRole(TenantRole.STANDBY);
        tenantDaoManager.saveTenant(tenant);
        tenantDaoManager.updateServiceName(tenant.getId(), "svc" + tenant.getId(), ServiceNameStatus.VALID);
        ContingencyConfigEntity config = contingencyConfig(cluster);
        try {
            // A tenant without units is reported connectable: a single row of 1.0.
            assertTrue(new CheckContingencyTenantSqlPortListenJob().processCluster(overview(cluster)));
            assertEquals(List.of(1.0), monitorJdbcTemplate.queryForList("SELECT value FROM metric_data"
                    + " WHERE metric_name = 'ob_tenant_any_unit_connectable' AND labels LIKE ?",
                    Double.class, "%\"tenant_id\":\"" + tenant.getId() + "\"%"));
        } finally {
            contingencyConfigRepository.delete(config);
        }
    }

    /**
     * Saves an enabled config for event tenant_all_unit_server_not_connectable whose TargetMatcher
     * maps ob_cluster_id to the cluster's metadb id as a string; callers delete it in finally.
     */
    private ContingencyConfigEntity contingencyConfig(ObClusterEntity target) {
        ContingencyConfigEntity config = new ContingencyConfigEntity();
        config.setName("c" + System.nanoTime());
        config.setEventName("tenant_all_unit_server_not_connectable");
        config.setEnabled(true);
        config.setTargetMatcherJson(JsonUtils.toJsonString(
                new TargetMatcher(Map.of("ob_cluster_id", List.of(String.valueOf(target.getId()))))));
        return contingencyConfigRepository.save(config);
    }

    /**
     * Casts the lookup to ObClusterOverviewEntity, the type that run, customFilter and
     * processCluster take here.
     */
    private ObClusterOverviewEntity overview(ObClusterEntity cluster) {
        return (ObClusterOverviewEntity) clusterDaoManager.nullSafeGetClusterOverview(cluster.getId());
    }

    /**
     * Runs the job as the runner does, on the saved cluster only: a run over every cluster of the
     * shared metadb stops at the first cluster that cannot be reached.
     */
    private void runOn(AbstractShardingClusterJob job, ObClusterEntity cluster) {
        // The job's simple class name is its job id; the assert fails with that id as its message
        // if the runner has not registered it.
        String id = job.getClass().getSimpleName();
        assertTrue(runner.getAllJobInfo().stream().anyMatch(info -> info.getJobId().equals(id)), id);
        // run gets a one-cluster list and must return 1 for it.
        assertEquals(1, job.run(List.of(overview(cluster))));
    }
}
