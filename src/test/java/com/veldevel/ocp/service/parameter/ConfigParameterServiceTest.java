/*
 * Integration tests of ConfigParameterService that change monitor-agent parameters of a host, and
 * the agent resources of a cluster and of its host. Each change returns a task, which the test
 * waits on through TaskWait before checking two things: the stored parameter state, and the
 * agent's config.properties file. That file lives in a folder under standInRoot named by the
 * host's ip. Each test deletes that folder first and then saves a host with a started agent. The
 * second test also reserves the host for an OB cluster before changing the cluster's agent
 * resource, and then reads that change back from the host's own file.
 */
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
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.PipelineStatus;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.service.parameter.model.UpdateConfigParameterParam;
import com.veldevel.ocp.service.task.business.host.HostTaskFixture;

@SpringBootTest
class ConfigParameterServiceTest {

    /**
     * Name of the SQL audit pipeline switch. The file stores it as a name=value line, and the
     * listing reports it under ParameterType.SQL_AUDIT.
     */
    private static final String AUDIT = "monagent.pipeline.sql.audit.status";

    @Autowired
    private ConfigParameterService configParameterService;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private HostTaskFixture fixture;
    @Autowired
    private HostAgentProcessService hostAgentProcessService;
    @Autowired
    private HostServiceManager hostServiceManager;

    /**
     * Root folder holding one subfolder per host ip. Both tests read the agent's config file from
     * there, so its path only depends on the ip each test uses.
     */
    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    @Test
    void anAgentParameterOfAHostIsUpdatedThroughItsAgent() throws Exception {
        String ip = "127.0.18.3";
        // Each test uses its own ip, so the two tests never read or delete each other's folder.
        Path hostFolder = Paths.get(standInRoot, ip);
        Path config = hostFolder.resolve("home/admin/ocp_agent/conf/config.properties");
        // Clears files left from earlier runs, so the later contains checks can only match lines
        // written by this test's tasks.
        FileUtils.deleteDirectory(hostFolder.toFile());
        Long hostId = fixture.saveHostWithAgent(ip, HostAgentProcessStartMode.ALWAYS);
        fixture.runAgentManager(hostId);

        // Sets the switch to inactive for this host only. The returned task id is what TaskWait
        // polls until the task ends.
        long taskId = configParameterService.updateConfigParameters(ServiceType.HOST, hostId,
                List.of(UpdateConfigParameterParam.builder().name(AUDIT).value("inactive").build())).getId();

        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());
        // The update is only visible in the file once the task is SUCCESSFUL, so this read must
        // follow the wait above.
        assertTrue(Files.readString(config).contains(AUDIT + "=inactive"));
        // Reads the stored override back and expects it mapped from the string "inactive" to
        // PipelineStatus.INACTIVE.
        assertEquals(PipelineStatus.INACTIVE, configParameterService.listConfigParameters(ServiceType.HOST, hostId,
                true).get(ParameterType.SQL_AUDIT).getPipelineStatus());
        // a status takes only "active" or "inactive"
        assertThrows(OcpException.class, () -> configParameterService.updateConfigParameters(ServiceType.HOST,
                hostId, List.of(UpdateConfigParameterParam.builder().name(AUDIT).value("off").build())));

        // a reset writes the defaults into the agent and leaves the host nothing changed
        taskId = configParameterService.resetConfigParameters(ServiceType.HOST, hostId).getId();
        // The reset is a task as well, so the file and the listing are only checked after it has
        // ended.
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());
        // The reset writes the default back, so "active" replaces the "inactive" line written
        // earlier.
        assertTrue(Files.readString(config).contains(AUDIT + "=active"));
        // An empty listing shows the reset removed the host's only override.
        assertTrue(configParameterService.listConfigParameters(ServiceType.HOST, hostId, true).isEmpty());
    }

    @Test
    void theMonitorAgentResourceOfAClusterAndOfItsHostIsChanged() throws Exception {
        String ip = "127.0.18.6";
        Path config = Paths.get(standInRoot, ip, "home/admin/ocp_agent/conf/config.properties");
        FileUtils.deleteDirectory(Paths.get(standInRoot, ip).toFile());
        // Saves a cluster whose first server runs on a host at this ip. The host id is taken from
        // that server rather than saved separately.
        ObClusterEntity cluster = fixture.saveCluster(ip);
        long hostId = cluster.getServers().get(0).getHostId();
        fixture.saveAgent(hostId, HostAgentProcessStartMode.ALWAYS);
        hostAgentProcessService.startAllAgentProcesses(hostId);
        // Reserves the host for the cluster under the cluster's host service name. This ties the
        // host to the cluster before the cluster-level resource change.
        hostServiceManager.reserveHost(hostId, HostServiceType.OB_CLUSTER,
                ClusterOperationUtils.buildHostServiceName(cluster), null);
        // A host-level override of a different parameter, set up front so the later check can show
        // that the cluster change leaves it in place.
        long taskId = configParameterService.updateConfigParameters(ServiceType.HOST, hostId,
                List.of(UpdateConfigParameterParam.builder().name(AUDIT).value("inactive").build())).getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());

        // Asks for CPU 1.5 and memory 4.0 for the ocp_monagent agent on every host of the cluster.
        // Only the memory value is checked in the file.
        taskId = configParameterService.ModifyClusterAgentResource(cluster.getId(), "ocp_monagent", 1.5, 4.0)
                .getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());
        // Memory is written with a GiB suffix, so 4.0 becomes "4.0GiB".
        assertTrue(Files.readString(config).contains("monagent.limit.memory.quota=4.0GiB"));
        // the host keeps its own setting of another parameter
        assertEquals(PipelineStatus.INACTIVE, configParameterService.getCollectionSwitchStatus(ServiceType.HOST,
                hostId, ParameterType.SQL_AUDIT));

        // A host-level change of the same agent resource: CPU 2.0, memory 3.0.
        taskId = configParameterService.ModifyHostAgentResource(hostId, "ocp_monagent", 2.0, 3.0).getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());
        // CPU is written without a unit. Memory 3.0 becomes "3.0GiB", replacing the cluster's
        // 4.0GiB line in the same file.
        assertTrue(Files.readString(config).contains("monagent.limit.cpu.quota=2.0"));
        assertTrue(Files.readString(config).contains("monagent.limit.memory.quota=3.0GiB"));
    }
}
