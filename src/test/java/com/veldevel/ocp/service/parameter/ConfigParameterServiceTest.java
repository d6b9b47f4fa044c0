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

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.PipelineStatus;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.service.parameter.model.UpdateConfigParameterParam;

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
