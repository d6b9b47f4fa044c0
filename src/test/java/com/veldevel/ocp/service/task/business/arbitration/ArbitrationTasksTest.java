package com.veldevel.ocp.service.task.business.arbitration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.constant.ob.arbitration.OperationArbitrationServiceType;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupRepository;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.FailingSubtask;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.business.host.HostTaskFixture;

@SpringBootTest
class ArbitrationTasksTest {

    @Autowired
    private HostTaskFixture fixture;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private ArbitrationServiceRepository arbitrationServiceRepository;

    @Autowired
    private ArbitrationServiceGroupRepository arbitrationServiceGroupRepository;

    @Autowired
    private HostServiceManager hostServiceManager;

    @Autowired
    private HostOperationService hostOperationService;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    @Test
    void installReservesTheHostMakesDirectoriesAndInstallsAndRollbackUndoesIt() throws Exception {
        ArbitrationServiceEntity arbitration = saveArbitration("127.0.9.1", null);
        // The nanoTime argument keeps this package distinct from ones saved by other tests; the
        // returned name goes into the context as RPM_NAME.
        String rpm = fixture.savePackage("ob-arbitration", "4.2.1.0", String.valueOf(System.nanoTime()));
        Context context = context(arbitration);
        context.put(ContextKey.RPM_NAME, rpm);
        context.put(ContextKey.ARBITRATION_CLOG_PATH, "/data/arb/clog");
        Path host = Paths.get(standInRoot, "127.0.9.1");
        Path record = host.resolve("var/lib/stand-in/packages/ob-arbitration.properties");

        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new PrepareCreateArbitrationServiceTask(),
                new ReserveArbitrationHostTask(), new MakeDirForArbitrationTask(), new InstallArbitrationRpmTask())
                .getStatus());
        // The reserve step registers the host as serving exactly one ARBITRATION service.
        assertEquals(List.of(HostServiceType.ARBITRATION), hostServiceManager.listServiceType(hostId(arbitration)));
        assertTrue(Files.isDirectory(host.resolve("data/arb/clog")));
        assertTrue(Files.exists(record));

        // Second service on another address: the same steps with a failing subtask appended. After
        // the failure the earlier steps are expected to be rolled back: no package record, no
        // reservation and no service row.
        ArbitrationServiceEntity failing = saveArbitration("127.0.9.6", null);
        Context failingContext = context(failing);
        failingContext.put(ContextKey.RPM_NAME, rpm);
        failingContext.put(ContextKey.ARBITRATION_CLOG_PATH, "/data/arb/clog");
        // record now points at the second host's folder.
        record = Paths.get(standInRoot, "127.0.9.6", "var/lib/stand-in/packages/ob-arbitration.properties");
        assertEquals(TaskState.FAILED, fixture.run(failingContext, new PrepareCreateArbitrationServiceTask(),
                new ReserveArbitrationHostTask(), new MakeDirForArbitrationTask(), new InstallArbitrationRpmTask(),
                new FailingSubtask()).getStatus());
        assertFalse(Files.exists(record));
        assertTrue(hostServiceManager.listServiceType(hostId(failing)).isEmpty());
        assertFalse(arbitrationServiceRepository.findById(failing.getId()).isPresent());
    }

    @Test
    void theServiceProcessIsStartedAndStopped() {
        ArbitrationServiceEntity arbitration = saveArbitration("127.0.9.2", null);
        Context context = context(arbitration);
        long hostId = hostId(arbitration);

        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new StartArbitrationServiceTask()).getStatus());
        // The process is looked up by the name "observer" and the service's server port, 2882.
        assertTrue(hostOperationService.processExists(hostId, "observer", arbitration.getSvrPort()));

        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new StopArbitrationServiceTask()).getStatus());
        assertFalse(hostOperationService.processExists(hostId, "observer", arbitration.getSvrPort()));
    }

    @Test
    void theServiceIsAttachedToAClusterAndDetached() {
        ArbitrationServiceEntity arbitration = saveArbitration("127.0.9.3", null);
        ObClusterEntity cluster = fixture.saveCluster("127.0.9.9");
        Context context = context(arbitration);
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        // The operation type travels in the context as the enum's string form.
        context.put(ContextKey.OPERATE_ARBITRATION_TYPE, OperationArbitrationServiceType.ADD.toString());

        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new OperateObArbitrationServiceTask()).getStatus());
        assertEquals(arbitration.getId(),
                clusterDaoManager.nullSafeGetCluster(cluster.getId()).getArbitrationService().getId());

        // The same context is reused; only the operation type changes, so the second run detaches
        // the service it attached.
        context.put(ContextKey.OPERATE_ARBITRATION_TYPE, OperationArbitrationServiceType.REMOVE.toString());
        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new OperateObArbitrationServiceTask()).getStatus());
        assertNull(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getArbitrationService());
    }

    @Test
    void anUpgradeRecordsTheNewVersionOfServiceAndGroup() {
        ArbitrationServiceGroupEntity group = new ArbitrationServiceGroupEntity();
        group.setName("g" + System.nanoTime());
        group.setVersion("4.2.1.0");
        group = arbitrationServiceGroupRepository.save(group);
        ArbitrationServiceEntity arbitration = saveArbitration("127.0.9.4", group);
        Context context = context(arbitration);
        context.put(ContextKey.ARBITRATION_SERVICE_GROUP_ID, group.getId());
        context.put(ContextKey.TARGET_ARBITRATION_VERSION, "4.3.0.0");
        // The monitor port is given as a string; the stored record is expected to hold the number
        // 2884.
        context.put(ContextKey.ARBITRATION_MONITOR_PORT, "2884");
        context.put(ContextKey.TARGET_ARBITRATION_STATUS, ArbitrationServiceStatus.RUNNING.name());

        // The subtasks run in this order within one task; the assertions read the final rows from
        // the repositories, not from the saved entities.
        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new PrepareUpgradeArbitrationServiceTask(),
                new BeginUpgradeArbitrationTask(), new UpdateArbitrationServiceInfoTask(),
                new UpdateArbitrationServiceVersionTask(), new UpdateArbitrationGroupVersionTask(),
                new UpdateArbitrationServiceStatusTask()).getStatus());
        ArbitrationServiceEntity upgraded = arbitrationServiceRepository.findById(arbitration.getId()).orElseThrow();
        assertEquals("4.3.0.0", upgraded.getVersion());
        assertEquals(2884, upgraded.getMonitorPort());
        assertEquals(ArbitrationServiceStatus.RUNNING, upgraded.getStatus());
        assertEquals("4.3.0.0", arbitrationServiceGroupRepository.findById(group.getId()).orElseThrow().getVersion());
    }

    @Test
    void deletionUninstallsTheServiceAndRemovesItsRecordsAndEmptyGroup() throws Exception {
        ArbitrationServiceGroupEntity group = new ArbitrationServiceGroupEntity();
        group.setName("g" + System.nanoTime());
        group = arbitrationServiceGroupRepository.save(group);
        ArbitrationServiceEntity arbitration = saveArbitration("127.0.9.5", group);
        long hostId = hostId(arbitration);
        // Reserved by hand because this test installs without the reserve subtask; the deletion is
        // expected to release it.
        hostServiceManager.reserveHost(hostId, HostServiceType.ARBITRATION, arbitration.getServiceName(), null);
        String rpm = fixture.savePackage("ob-arbitration", "4.2.1.0", String.valueOf(System.nanoTime()));
        Context install = context(arbitration);
        install.put(ContextKey.RPM_NAME, rpm);
        // Only the install subtask runs, to put the package record in place before deletion.
        assertEquals(TaskState.SUCCESSFUL, fixture.run(install, new InstallArbitrationRpmTask()).getStatus());
        Path record = Paths.get(standInRoot, "127.0.9.5", "var/lib/stand-in/packages/ob-arbitration.properties");
        assertTrue(Files.exists(record));

        // The group holds no other service, so removing this one is expected to remove the group
        // too.
        assertEquals(TaskState.SUCCESSFUL, fixture.run(context(arbitration),
                new PrepareDeleteArbitrationServiceTask(), new UninstallArbitrationServiceTask(),
                new DeleteArbitrationServiceInfoTask()).getStatus());
        assertFalse(Files.exists(record));
        assertFalse(arbitrationServiceRepository.findById(arbitration.getId()).isPresent());
        assertFalse(arbitrationServiceGroupRepository.findById(group.getId()).isPresent());
        assertTrue(hostServiceManager.listServiceType(hostId).isEmpty());
    }

    private ArbitrationServiceEntity saveArbitration(String ip, ArbitrationServiceGroupEntity group) {
        try {
            // An IOException while clearing the folder is rethrown unchecked.
            FileUtils.deleteDirectory(Paths.get(standInRoot, ip).toFile());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ArbitrationServiceEntity entity = new ArbitrationServiceEntity();
        entity.setServiceName("arb" + System.nanoTime());
        entity.setHost(hostRepository.findById(fixture.saveHost(ip)).orElseThrow());
        entity.setSvrIp(ip);
        entity.setSvrPort(2882);
        entity.setVersion("4.2.1.0");
        entity.setInstallPath("/home/admin/arb");
        entity.setRunPath("/home/admin/arb/run");
        entity.setRunUser("admin");
        entity.setStatus(ArbitrationServiceStatus.CREATING);
        entity.setArbitrationServiceGroup(group);
        return arbitrationServiceRepository.save(entity);
    }

    private static long hostId(ArbitrationServiceEntity arbitration) {
        return arbitration.getHost().getId();
    }

    /**
     * Each call builds a new context; tests add their own keys on top.
     */
    private static Context context(ArbitrationServiceEntity arbitration) {
        Context context = new Context();
        context.put(ContextKey.ARBITRATION_SERVICE_ID, arbitration.getId());
        context.put(ContextKey.FORMER_ARBITRATION_STATUS, ArbitrationServiceStatus.RUNNING.name());
        return context;
    }
}
