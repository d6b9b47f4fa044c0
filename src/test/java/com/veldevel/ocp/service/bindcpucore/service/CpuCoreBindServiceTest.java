package com.veldevel.ocp.service.bindcpucore.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.model.host.HardwareConfig;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.FailingSubtask;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreRequestType;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreServerState;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreTargetType;
import com.veldevel.ocp.service.bindcpucore.model.BindCpuCoreRequest;
import com.veldevel.ocp.service.bindcpucore.model.ObBindCpuCoreRequest;
import com.veldevel.ocp.service.bindcpucore.model.ServerBindCoreState;
import com.veldevel.ocp.service.bindcpucore.model.SwitchBindCoreStateRequest;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.task.business.host.BindCpuCoreForObProxyTask;
import com.veldevel.ocp.service.task.business.host.BindCpuCoreForObTask;
import com.veldevel.ocp.service.task.business.host.PrepareBindCpuCoreForObProxyTask;
import com.veldevel.ocp.service.task.business.host.PrepareBindCpuCoreForObTask;

@SpringBootTest
class CpuCoreBindServiceTest {

    @Autowired
    private CpuCoreBindService cpuCoreBindService;
    @Autowired
    private CpuCoreBindDaoManager cpuCoreBindDaoManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ObproxyDaoManager obproxyDaoManager;
    @Autowired
    private ObproxyServerRepository obproxyServerRepository;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private VpcRepository vpcRepository;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;
    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    @Test
    void zonesOfAClusterAreBoundAndRebound() {
        HostEntity host = saveHost("127.0.18.1");
        ObClusterEntity cluster = new ObClusterEntity();
        // The nanoTime suffix keeps cluster names distinct across runs against the same database.
        cluster.setName("bind" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(cluster);
        ObZoneEntity zone = new ObZoneEntity();
        zone.setCluster(cluster);
        zone.setName("zone1");
        zone.setStatus(ObZoneStatus.RUNNING);
        clusterDaoManager.save(zone);
        ObServerEntity server = new ObServerEntity();
        server.setCluster(cluster);
        server.setZone(zone);
        server.setIp(host.getInnerIpAddress());
        server.setHostId(host.getId());
        server.setPort(2882);
        server.setSqlPort(2881);
        server.setStatus(ObServerStatus.RUNNING);
        clusterDaoManager.save(server);
        Long clusterId = cluster.getId();

        // Binds zone1 to cores 0-3. The task must succeed, the cluster must stay RUNNING, and
        // exactly the one server saved above must report a bind state.
        long created = cpuCoreBindService.createObCpuCoreBindConfig(clusterId, request("0-3")).getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, created).getStatus());
        assertEquals(ObClusterStatus.RUNNING, clusterDaoManager.nullSafeGetCluster(clusterId).getStatus());
        assertEquals(List.of(server.getId()), cpuCoreBindService.getObServerBindCoreState(clusterId).stream()
                .map(state -> state.getServerId()).toList());

        // The modify call returns the task instance itself, and its context is reused below to
        // rerun the same rebind steps.
        TaskInstance updated = cpuCoreBindService.modifyObCpuCoreBindConfig(clusterId, request("4-7"));
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, updated.getId()).getStatus());
        assertEquals("4-7", cpuCoreBindService.getObCpuCoreBindConfig(clusterId).get(0).getCpuCoreBindRange());

        // the steps of that rebind on its context, with a step after them that fails
        long failed = taskInstanceManager.submitManualTask(new TemplateBuilder().name("rebind and fail")
                .andThen(new PrepareBindCpuCoreForObTask()).andThen(new BindCpuCoreForObTask())
                .andThen(new FailingSubtask()).build(), updated.getContext()).getId();
        // The step after the binding steps fails, so the whole task is FAILED. The stored range
        // must then be 0-3 again, not the 4-7 the earlier rebind task left in place.
        assertEquals(TaskState.FAILED, TaskWait.waitForEnd(taskInstanceManager, failed).getStatus());
        assertEquals("0-3", cpuCoreBindService.getObCpuCoreBindConfig(clusterId).get(0).getCpuCoreBindRange());
    }

    @Test
    void aFailedProxyRebindRestoresTheFormerRangeAndUnlocks() throws Exception {
        HostEntity host = saveHost("127.0.18.2");
        FileUtils.deleteDirectory(Paths.get(standInRoot, "127.0.18.2").toFile());
        Files.createDirectories(Paths.get(standInRoot, "127.0.18.2"));
        remoteExecutorFactory.createAgentExecutor(host.getId()).startProcess("obproxy",
                "/home/admin/obproxy/bin/obproxy -p 2883 ");
        Path proxy = Paths.get(standInRoot, "127.0.18.2", "var/lib/stand-in/processes/obproxy.properties");
        ObproxyClusterEntity cluster = new ObproxyClusterEntity();
        cluster.setName("proxy" + System.nanoTime());
        // The cluster starts unlocked, and the failed rebind below must leave it in this state.
        cluster.setStatus(ObproxyClusterLockStatus.UNLOCK);
        obproxyDaoManager.saveCluster(cluster);
        ObproxyServerEntity server = new ObproxyServerEntity();
        server.setCluster(cluster);
        server.setHostId(host.getId());
        server.setIp(host.getInnerIpAddress());
        server.setSqlPort(2883);
        obproxyServerRepository.save(server);
        Long clusterId = cluster.getId();

        BindCpuCoreRequest bind = BindCpuCoreRequest.builder().cpuCoreBindRange("0-3").build();
        // After this bind succeeds, there must be one OB_PROXY config row, one server bind state
        // and a process file that lists cores 0-3.
        long created = cpuCoreBindService.createObProxyCpuCoreBindConfig(clusterId, bind).getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, created).getStatus());
        // Takes the first config row of the cluster; only one is expected after a single create.
        CpuBindCoreConfigEntity config = cpuCoreBindDaoManager.listCpuBindCoreConfigByClusterIdAndType(clusterId,
                BindCoreTargetType.OB_PROXY.toString()).get(0);
        assertEquals(1, cpuCoreBindService.getObProxyServerBindCoreState(clusterId).size());
        assertTrue(Files.readString(proxy).contains("cpuCores=0-3"));

        // the context a rebind to 4-7 hands its steps, with a step after them that fails
        config.setCpuCoreBindRange("4-7");
        // The new range is saved and the cluster is locked before the task runs, so the rollback
        // has both a changed range and a lock to undo.
        cpuCoreBindDaoManager.saveAllCpuBindCoreConfig(List.of(config));
        obproxyDaoManager.updateObproxyClusterLockStatus(clusterId, ObproxyClusterLockStatus.LOCK);
        Context context = new Context();
        context.put(ContextKey.OBPROXY_CLUSTER_ID, clusterId);
        context.put(ContextKey.CPU_BIND_CORE_CONFIG_IDS, config.getId());
        // The origin range is the value the final assertion expects to be restored after the
        // failure.
        context.put(ContextKey.CPU_BIND_CORE_ORIGIN_CONFIGS, "0-3");
        context.put(ContextKey.CPU_BIND_CORE_OPERATE, BindCoreRequestType.OPERATE_UPDATE.toString());
        // The servers whose binding the steps change, stored as a list of ids.
        context.putLongList(ContextKey.CPU_BIND_CORE_SERVER_IDS, List.of(server.getId()));
        long failed = taskInstanceManager.submitManualTask(new TemplateBuilder().name("rebind and fail")
                .andThen(new PrepareBindCpuCoreForObProxyTask()).andThen(new BindCpuCoreForObProxyTask())
                .andThen(new FailingSubtask()).build(), context).getId();

        // After the failure, the stored range is back at 0-3, no server reports a bind state
        // (though one did after the first bind), and the cluster is unlocked again.
        assertEquals(TaskState.FAILED, TaskWait.waitForEnd(taskInstanceManager, failed).getStatus());
        assertEquals("0-3", cpuCoreBindService.getObProxyCpuCoreBindConfig(clusterId).getCpuCoreBindRange());
        assertTrue(cpuCoreBindService.getObProxyServerBindCoreState(clusterId).isEmpty());
        assertEquals(ObproxyClusterLockStatus.UNLOCK, obproxyDaoManager.nullSafeGetCluster(clusterId).getStatus());
        // the rollback unbinds the proxy's own process from the new cores
        assertFalse(Files.readString(proxy).contains("cpuCores"));
    }

    @Test
    void aFailedBatchUnbindKeepsTheStateOfTheProxiesItUnbound() throws Exception {
        ObproxyClusterEntity cluster = new ObproxyClusterEntity();
        cluster.setName("proxy" + System.nanoTime());
        cluster.setStatus(ObproxyClusterLockStatus.UNLOCK);
        obproxyDaoManager.saveCluster(cluster);
        List<Long> serverIds = new ArrayList<>();
        for (String ip : List.of("127.0.18.3", "127.0.18.4")) {
            HostEntity host = saveHost(ip);
            FileUtils.deleteDirectory(Paths.get(standInRoot, ip).toFile());
            Files.createDirectories(Paths.get(standInRoot, ip));
            remoteExecutorFactory.createAgentExecutor(host.getId()).startProcess("obproxy",
                    "/home/admin/obproxy/bin/obproxy -p 2883 ");
            ObproxyServerEntity server = new ObproxyServerEntity();
            server.setCluster(cluster);
            server.setHostId(host.getId());
            server.setIp(ip);
            server.setSqlPort(2883);
            // The ids are collected in creation order and passed unchanged to the batch switch.
            serverIds.add(obproxyServerRepository.save(server).getId());
        }
        long created = cpuCoreBindService.createObProxyCpuCoreBindConfig(cluster.getId(),
                BindCpuCoreRequest.builder().cpuCoreBindRange("0-3").build()).getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, created).getStatus());
        // the process of the proxy switched second is gone, so unbinding it fails after the first
        List<ServerBindCoreState> states = cpuCoreBindService.getObProxyServerBindCoreState(cluster.getId());
        // The proxy whose process file is deleted is chosen by its position in the returned bind
        // states, so it follows the order in which getObProxyServerBindCoreState lists servers.
        Files.delete(Paths.get(standInRoot, states.get(1).getServerIp(), "var/lib/stand-in/processes/obproxy.properties"));

        // Switching both proxies OFF must throw once it reaches the proxy whose process is gone.
        assertThrows(RuntimeException.class, () -> cpuCoreBindService.batchSwitchBindCoreState(cluster.getId(),
                SwitchBindCoreStateRequest.builder().state(BindCoreServerState.OFF).serverIdList(serverIds)
                        .bindCoreTargetType(BindCoreTargetType.OB_PROXY).build()));
        // The first proxy was unbound before the failure, and its process file no longer mentions
        // cpuCores.
        assertFalse(Files.readString(Paths.get(standInRoot, states.get(0).getServerIp(),
                "var/lib/stand-in/processes/obproxy.properties")).contains("cpuCores"));
        // The first server must read false and the second true: the unbind already done is kept
        // rather than reverted, and the failed proxy keeps its binding. toMap would throw if a
        // server id appeared twice.
        assertEquals(Map.of(states.get(0).getServerId(), false, states.get(1).getServerId(), true),
                cpuCoreBindService.getObProxyServerBindCoreState(cluster.getId()).stream()
                        .collect(Collectors.toMap(ServerBindCoreState::getServerId, ServerBindCoreState::getEnabled)));
    }

    @Test
    void aProxyRebindWithoutABindingLeavesTheClusterUnlocked() {
        ObproxyClusterEntity cluster = new ObproxyClusterEntity();
        cluster.setName("proxy" + System.nanoTime());
        cluster.setStatus(ObproxyClusterLockStatus.UNLOCK);
        obproxyDaoManager.saveCluster(cluster);

        // Modifying a proxy cluster that has no binding config must throw NoSuchElementException.
        assertThrows(NoSuchElementException.class, () -> cpuCoreBindService.modifyObProxyCpuCoreBindConfig(
                cluster.getId(), BindCpuCoreRequest.builder().cpuCoreBindRange("0-3").build()));
        // After that failure the cluster must still be UNLOCK, so the failed call leaves no lock
        // behind.
        assertEquals(ObproxyClusterLockStatus.UNLOCK,
                obproxyDaoManager.nullSafeGetCluster(cluster.getId()).getStatus());
    }

    /**
     * Builds one config item binding zone1, the zone saved in the first test, to the given range.
     */
    private static ObBindCpuCoreRequest request(String range) {
        return ObBindCpuCoreRequest.builder().cpuCoreBindConfigItems(List.of(BindCpuCoreRequest.builder()
                .cpuCoreBindRange(range).zoneList(List.of("zone1")).build())).build();
    }

    /**
     * Saves an ONLINE host with SSH port 22 in a VPC of its own, named by nanoTime so repeated
     * calls never share a VPC name.
     */
    private HostEntity saveHost(String ip) {
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        HostEntity host = new HostEntity();
        host.setInnerIpAddress(ip);
        host.setSshPort(22);
        host.setStatus(HostStatus.ONLINE);
        host.setVpc(vpc);
        HardwareConfig hardware = new HardwareConfig();
        // The online range 0-15 contains both 0-3 and 4-7, the ranges the tests bind.
        hardware.setOnlineCpuCoreRange("0-15");
        host.setHardwareConfig(hardware);
        return hostRepository.save(host);
    }
}
