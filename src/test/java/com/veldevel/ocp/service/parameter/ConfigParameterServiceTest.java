package com.veldevel.ocp.service.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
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

import com.veldevel.ocp.compute.agent.HostAgentProcessService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.PipelineStatus;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.service.parameter.model.UpdateConfigParameterParam;
import com.veldevel.ocp.service.task.business.host.HostTaskFixture;

@SpringBootTest
class ConfigParameterServiceTest {

    private static final String AUDIT = "monagent.pipeline.sql.audit.status";

    @Autowired
    private ConfigParameterService configParameterService;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private VpcRepository vpcRepository;
    @Autowired
    private HostTaskFixture fixture;
    @Autowired
    private HostAgentProcessService hostAgentProcessService;
    @Autowired
    private HostServiceManager hostServiceManager;

    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    @Test
    void anAgentParameterOfAHostIsUpdatedThroughItsAgent() throws Exception {
        String ip = "127.0.18.3";
        Path hostFolder = Paths.get(standInRoot, ip);
        FileUtils.deleteDirectory(hostFolder.toFile());
        Long hostId = saveHost(ip);

        long taskId = configParameterService.updateConfigParameters(ServiceType.HOST, hostId,
                List.of(UpdateConfigParameterParam.builder().name(AUDIT).value("inactive").build())).getId();

        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());
        assertTrue(Files.readString(hostFolder.resolve("conf/config.properties")).contains(AUDIT + "=inactive"));
        assertEquals(PipelineStatus.INACTIVE, configParameterService.listConfigParameters(ServiceType.HOST, hostId,
                true).get(ParameterType.SQL_AUDIT).getPipelineStatus());
        // a status takes only "active" or "inactive"
        assertThrows(OcpException.class, () -> configParameterService.updateConfigParameters(ServiceType.HOST,
                hostId, List.of(UpdateConfigParameterParam.builder().name(AUDIT).value("off").build())));

        // a reset writes the defaults into the agent and leaves the host nothing changed
        taskId = configParameterService.resetConfigParameters(ServiceType.HOST, hostId).getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());
        assertTrue(Files.readString(hostFolder.resolve("conf/config.properties")).contains(AUDIT + "=active"));
        assertTrue(configParameterService.listConfigParameters(ServiceType.HOST, hostId, true).isEmpty());
    }

    @Test
    void theMonitorAgentResourceOfAClusterAndOfItsHostIsChanged() throws Exception {
        String ip = "127.0.18.6";
        Path config = Paths.get(standInRoot, ip, "conf/config.properties");
        FileUtils.deleteDirectory(Paths.get(standInRoot, ip).toFile());
        ObClusterEntity cluster = fixture.saveCluster(ip);
        long hostId = cluster.getServers().get(0).getHostId();
        fixture.saveAgent(hostId, HostAgentProcessStartMode.ALWAYS);
        hostAgentProcessService.startAllAgentProcesses(hostId);
        hostServiceManager.reserveHost(hostId, HostServiceType.OB_CLUSTER,
                ClusterOperationUtils.buildHostServiceName(cluster), null);

        long taskId = configParameterService.ModifyClusterAgentResource(cluster.getId(), "ocp_monagent", 1.5, 4.0)
                .getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());
        assertTrue(Files.readString(config).contains("monagent.limit.memory.quota=4.0GiB"));

        taskId = configParameterService.ModifyHostAgentResource(hostId, "ocp_monagent", 2.0, 3.0).getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());
        assertTrue(Files.readString(config).contains("monagent.limit.cpu.quota=2.0"));
        assertTrue(Files.readString(config).contains("monagent.limit.memory.quota=3.0GiB"));
    }

    private Long saveHost(String ip) {
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        HostEntity host = new HostEntity();
        host.setInnerIpAddress(ip);
        host.setSshPort(22);
        host.setStatus(HostStatus.ONLINE);
        host.setVpc(vpc);
        return hostRepository.save(host).getId();
    }
}
