/*
 * Drives host task subtasks end to end through HostTaskFixture inside a Spring Boot context. Each
 * test seeds metadb rows such as hosts, credentials, clusters, zones, servers, packages and bind
 * configs, fills a Context with the keys the subtasks read, runs a chain of subtasks, and then
 * asserts on the resulting TaskState, the stored rows and the host files. Rollback is exercised by
 * appending FailingSubtask, which makes the run end FAILED; the test then checks that the earlier
 * subtasks' effects were undone. Host files are read under standInRoot, one directory per host IP.
 * Each test uses its own 127.0.7.x addresses, so their files and rows do not collide.
 */
package com.veldevel.ocp.service.task.business.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.FailingSubtask;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreRequestType;
import com.veldevel.ocp.service.credential.CredentialService;

@SpringBootTest
class HostTasksTest {

    @Autowired
    private HostTaskFixture fixture;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostServiceManager hostServiceManager;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private PropertyService propertyService;

    @Autowired
    private CpuCoreBindDaoManager cpuCoreBindDaoManager;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    @Test
    void onboardingChecksAndReservesTheHostAndItsRollbackRemovesIt() {
        // The running property is updated and refreshed first, so the SKIP value is already in
        // place when PreCreateHostCheckTask runs.
        propertyService.innerUpdateAndRefreshRunningProperty("ocp.operation.host.clock-diff-mode", "SKIP");
        ObClusterEntity cluster = saveCluster();
        Context context = new Context();
        long hostId = fixture.saveHost("127.0.7.1");
        context.put(ContextKey.HOST_ID, hostId);
        // HOST_IDS takes the ids as strings, so the same host is given both as a long under
        // HOST_ID and as its decimal text in this one-element list.
        context.putList(ContextKey.HOST_IDS, List.of(String.valueOf(hostId)));
        context.put(ContextKey.HOST_CREDENTIAL_ID, fixture.saveSshCredential(hostId));
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.OB_CLUSTER.name());
        context.put(ContextKey.SERVICE_NAME, cluster.getName());
        // SERVICE_TYPE, SERVICE_NAME and SERVICE_VERSION describe the OB cluster the host is
        // reserved for; after the run, OB_CLUSTER is expected to be the host's only service type.
        context.put(ContextKey.SERVICE_VERSION, "4.2.1.0");

        assertEquals(TaskState.SUCCESSFUL,
                fixture.run(context, new PreCreateHostCheckTask(), new ReserveHostTask()).getStatus());
        assertEquals(List.of(HostServiceType.OB_CLUSTER), hostServiceManager.listServiceType(hostId));

        // The same context is reused for a second host: only the three host keys are overwritten,
        // while the cluster and service keys from the first run stay as they were.
        long otherHostId = fixture.saveHost("127.0.7.2");
        context.put(ContextKey.HOST_ID, otherHostId);
        context.putList(ContextKey.HOST_IDS, List.of(String.valueOf(otherHostId)));
        context.put(ContextKey.HOST_CREDENTIAL_ID, fixture.saveSshCredential(otherHostId));
        // FailingSubtask after the reservation turns the run FAILED, and the assertion below
        // expects rollback to remove the second host's record entirely, even though the fixture
        // saved that record before the task started.
        assertEquals(TaskState.FAILED, fixture.run(context, new PreCreateHostCheckTask(), new ReserveHostTask(),
                new FailingSubtask()).getStatus());
        assertFalse(hostRepository.findById(otherHostId).isPresent());
    }

    @Test
    void removalMarksTheHostDeletingThenDeletesItsRecordsAndCredentialAccess() {
        long hostId = fixture.saveHost("127.0.7.3");
        fixture.saveSshCredential(hostId);
        Context context = new Context();
        context.put(ContextKey.HOST_ID, hostId);

        // A failed run after PrepareDeleteHostTask must leave the host AVAILABLE, so the deleting
        // status it sets is undone on rollback.
        assertEquals(TaskState.FAILED,
                fixture.run(context, new PrepareDeleteHostTask(), new FailingSubtask()).getStatus());
        assertEquals(HostStatus.AVAILABLE, hostRepository.findById(hostId).orElseThrow().getStatus());

        // On success the host row is gone and no HOST credential remains for its id, so
        // DeleteHostInfoTask also removes the credential saved at the start of the test.
        assertEquals(TaskState.SUCCESSFUL,
                fixture.run(context, new PrepareDeleteHostTask(), new DeleteHostInfoTask()).getStatus());
        assertFalse(hostRepository.findById(hostId).isPresent());
        assertTrue(credentialService.listCredentials(AccessTargetType.HOST, List.of(hostId)).isEmpty());
    }

    @Test
    void anRpmIsInstalledByPackageAndVersionAndRollbackUninstallsIt() throws Exception {
        String ip = "127.0.7.4";
        // The host's directory is cleared first, so a record file left by an earlier run cannot
        // make the existence check below pass.
        FileUtils.deleteDirectory(Paths.get(standInRoot, ip).toFile());
        long hostId = fixture.saveHost(ip);
        // System.nanoTime gives the package a build unique to this run; the context version joins
        // version and build with a hyphen, so version 4.2.0 and build 12345 give "4.2.0-12345".
        String build = String.valueOf(System.nanoTime());
        fixture.savePackage("obagentx", "4.2.0", build);
        Context context = new Context();
        context.put(ContextKey.HOST_ID, hostId);
        context.put(ContextKey.PACKAGE_NAME, "obagentx");
        context.put(ContextKey.PACKAGE_VERSION, "4.2.0-" + build);
        context.put(ContextKey.INSTALL_PATH, "/home/admin/obagentx");
        // The install leaves one properties file per package name on the host; it is present after
        // the first run and absent after the failed second run.
        java.nio.file.Path record = Paths.get(standInRoot, ip, "var/lib/stand-in/packages/obagentx.properties");

        assertEquals(TaskState.SUCCESSFUL,
                fixture.run(context, new InstallRpmByPackageAndVersionTask()).getStatus());
        assertTrue(Files.exists(record));

        // The same context is run again with FailingSubtask appended; the record must then be
        // gone, so rollback uninstalls the package even though the first, successful run had
        // already installed it.
        assertEquals(TaskState.FAILED,
                fixture.run(context, new InstallRpmByPackageAndVersionTask(), new FailingSubtask()).getStatus());
        assertFalse(Files.exists(record));
    }

    @Test
    void cpuCoresAreBoundForTheServersOfAZoneAndUnboundWhenTheZoneIsDropped() throws Exception {
        // Clears the host's files so no process record from an earlier run still carries a
        // cpuCores entry.
        FileUtils.deleteDirectory(Paths.get(standInRoot, "127.0.7.5").toFile());
        long hostId = fixture.saveHost("127.0.7.5");
        // The observer is started with the same two ports the server entity gets below, 2881 as
        // SQL port and 2882 as port, so the bind has a running process whose record it can update.
        remoteExecutorFactory.createAgentExecutor(hostId).startProcess("observer",
                "/home/admin/oceanbase/bin/observer -p 2881 -P 2882");
        ObClusterEntity cluster = saveCluster();
        ObZoneEntity zone = new ObZoneEntity();
        zone.setCluster(cluster);
        zone.setName("zone1");
        zone.setStatus(ObZoneStatus.RUNNING);
        clusterDaoManager.save(zone);
        ObServerEntity server = new ObServerEntity();
        server.setCluster(cluster);
        server.setZone(zone);
        server.setHostId(hostId);
        server.setIp("127.0.7.5");
        server.setPort(2882);
        server.setSqlPort(2881);
        server.setStatus(ObServerStatus.RUNNING);
        clusterDaoManager.save(server);
        CpuBindCoreConfigEntity config = new CpuBindCoreConfigEntity();
        config.setClusterId(cluster.getId());
        config.setTargetType("OB");
        config.setZoneName("zone1");
        // The range "0-3" is what later shows up verbatim as "cpuCores=0-3" in the observer's
        // process record.
        config.setCpuCoreBindRange("0-3");
        cpuCoreBindDaoManager.saveAllCpuBindCoreConfig(List.of(config));
        // The cluster is moved to OPERATING so that UpdateObClusterStatusTask has a change to
        // make: TARGET_CLUSTER_STATUS asks for RUNNING, which the assertion after the run checks.
        clusterDaoManager.updateCluster(cluster.getId(), ObClusterStatus.OPERATING);
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.putList(ContextKey.CPU_BIND_CORE_BIND_ZONES, List.of("zone1"));
        context.putLongList(ContextKey.CPU_BIND_CORE_SERVER_IDS, List.of(server.getId()));
        context.put(ContextKey.CPU_BIND_CORE_OPERATE, BindCoreRequestType.OPERATE_CREATE.toString());
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());

        // Prepare, bind and status update run in this order in one task; success yields an enabled
        // bind state for the config and the core range written into the observer's record.
        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new PrepareBindCpuCoreForObTask(),
                new BindCpuCoreForObTask(), new UpdateObClusterStatusTask()).getStatus());
        assertEquals(ObClusterStatus.RUNNING, clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus());
        assertTrue(cpuCoreBindDaoManager.getStateListByConfigIdIn(List.of(config.getId())).get(0).getEnabled());
        Path observer = Paths.get(standInRoot, "127.0.7.5", "var/lib/stand-in/processes/observer.properties");
        assertTrue(Files.readString(observer).contains("cpuCores=0-3"));

        // a server added to the zone whose bind is rolled back leaves the bound one as it was
        ObServerEntity added = new ObServerEntity();
        added.setCluster(cluster);
        added.setZone(zone);
        added.setHostId(fixture.saveHost("127.0.7.7"));
        added.setIp("127.0.7.7");
        added.setPort(2882);
        added.setSqlPort(2881);
        added.setStatus(ObServerStatus.RUNNING);
        clusterDaoManager.save(added);
        Context add = new Context();
        add.put(ContextKey.CLUSTER_ID, cluster.getId());
        add.putList(ContextKey.CPU_BIND_CORE_BIND_ZONES, List.of("zone1"));
        add.putLongList(ContextKey.CPU_BIND_CORE_SERVER_IDS, List.of(added.getId()));
        // The second context names only the added server and carries no operate type or target
        // status; its failure must leave exactly one bind state, the first server's, and must
        // leave the first observer's core range untouched.
        assertEquals(TaskState.FAILED, fixture.run(add, new BindCpuCoreForObTask(), new FailingSubtask()).getStatus());
        assertEquals(List.of(server.getId()), cpuCoreBindDaoManager.getStateListByConfigIdIn(List.of(config.getId()))
                .stream().map(state -> state.getServerId()).toList());
        assertTrue(Files.readString(observer).contains("cpuCores=0-3"));

        Context unbind = new Context();
        unbind.put(ContextKey.CLUSTER_ID, cluster.getId());
        // Unbinding is keyed by config id alone; afterwards both the states and the config are
        // gone, and the observer record holds no cpuCores entry at all.
        unbind.putLongList(ContextKey.CPU_BIND_CORE_CONFIG_IDS_TO_DELETE, List.of(config.getId()));
        assertEquals(TaskState.SUCCESSFUL, fixture.run(unbind, new UnbindCpuCoreForObTask()).getStatus());
        assertTrue(cpuCoreBindDaoManager.getStateListByConfigIdIn(List.of(config.getId())).isEmpty());
        assertTrue(cpuCoreBindDaoManager.listCpuBindCoreConfigByIdIn(List.of(config.getId())).isEmpty());
        assertFalse(Files.readString(observer).contains("cpuCores"));
    }

    @Test
    void agentAlarmsAreFetchedForTheSavedHosts() {
        fixture.saveHost("127.0.7.6");
        // An empty context is enough here; the test only checks that fetching alarms succeeds with
        // the host saved above present.
        assertEquals(TaskState.SUCCESSFUL, fixture.run(new Context(), new GetAgentAlarmsTask()).getStatus());
    }

    /**
     * Cluster names carry System.nanoTime so clusters saved by different tests in the shared
     * Spring context do not clash; every cluster saved here has ob cluster id 1 and starts
     * RUNNING.
     */
    private ObClusterEntity saveCluster() {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("c" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(cluster);
        return cluster;
    }
}
