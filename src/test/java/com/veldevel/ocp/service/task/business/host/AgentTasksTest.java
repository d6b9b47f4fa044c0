/*
 * Runs chains of OCP agent subtasks through HostTaskFixture.run and checks what they leave behind.
 * Results are read from the metadb (agent status, process running flags, installed version, agent
 * credentials) and from files in the host's folder below the configured executor root. Each test
 * uses its own 127.0.8.x address, so hosts and folders of different tests never overlap. Most
 * tests delete that folder first, dropping files left by earlier runs. Within a test one Context
 * is reused across chains and only gains or replaces keys, so later chains still see the host id
 * and credential put there earlier.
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

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessRepository;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.service.parameter.model.UpdateConfigParameterParam;
import com.veldevel.ocp.service.task.util.HostAgentHelper;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.FinishOcpAgentOperationTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.PrepareRestartOcpAgentTask;
import com.veldevel.ocp.service.task.business.obagent.PrepareStopOcpAgentTask;
import com.veldevel.ocp.service.task.business.obagent.StartAllOcpAgentProcessesTask;
import com.veldevel.ocp.service.task.business.obagent.StopAllOcpAgentProcessesTask;
import com.veldevel.ocp.service.task.business.obagent.UninstallLegacyObAgentTask;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.task.engine.FailingSubtask;

@SpringBootTest
class AgentTasksTest {

    @Autowired
    private HostTaskFixture fixture;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostAgentRepository hostAgentRepository;

    @Autowired
    private HostAgentProcessRepository hostAgentProcessRepository;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private HostOperationService hostOperationService;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * Root directory holding one folder per host address; the file checks below build their paths
     * relative to it.
     */
    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    @Test
    void theAgentIsStoppedStartedRestartedRecordedAndConfigured() throws Exception {
        String ip = "127.0.8.1";
        // Removes files from earlier runs, so the config file read at the end of this test holds
        // only what this test wrote.
        FileUtils.deleteDirectory(Paths.get(standInRoot, ip).toFile());
        long hostId = fixture.saveHostWithAgent(ip, HostAgentProcessStartMode.ALWAYS);
        Context context = new Context();
        context.put(ContextKey.HOST_ID, hostId);

        // Stop chain. No finish task runs here, so the agent status read next is the one the two
        // stop steps left, STOPPING, and no recorded process may be flagged as running.
        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new PrepareStopOcpAgentTask(),
                new StopAllOcpAgentProcessesTask()).getStatus());
        assertEquals(HostAgentStatus.STOPPING, agentStatus(hostId));
        assertTrue(processes(hostId).stream().noneMatch(HostAgentProcessEntity::getRunning));

        // After FinishOcpAgentOperationTask the agent must read AVAILABLE again, with every
        // recorded process running.
        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new StartAllOcpAgentProcessesTask(),
                new FinishOcpAgentOperationTask()).getStatus());
        assertEquals(HostAgentStatus.AVAILABLE, agentStatus(hostId));
        assertTrue(processes(hostId).stream().allMatch(HostAgentProcessEntity::getRunning));

        // Restart chain; afterwards the host row, not the agent row, is checked to be AVAILABLE,
        // together with all processes running.
        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new PrepareRestartOcpAgentTask(),
                new RestartOcpAgentTask(), new FinishOcpAgentOperationTask()).getStatus());
        assertEquals(HostStatus.AVAILABLE, hostRepository.findById(hostId).orElseThrow().getStatus());
        assertTrue(processes(hostId).stream().allMatch(HostAgentProcessEntity::getRunning));

        // The fixture saved the agent at version 4.2.0, so reading 4.2.1 afterwards shows that
        // RecordOcpAgentInfoTask took the version from this context key.
        context.put(ContextKey.OCP_AGENT_INSTALL_VERSION, "4.2.1");
        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new RecordOcpAgentInfoTask()).getStatus());
        assertEquals("4.2.1", hostAgentRepository.findInstalledAgentByHostId(hostId).orElseThrow().getVersion());

        UpdateConfigParameterParam param =
                UpdateConfigParameterParam.builder().name("monagent.log.level").value("debug").build();
        // The parameters travel as a JSON string of a one-element list. The chain must leave
        // monagent.log.level=debug in config.properties under the agent's install home inside the
        // host folder.
        context.put(ContextKey.OCP_AGENT_MODIFY_CONFIG_PARAMETERS, JsonUtils.toJsonString(List.of(param)));
        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new ModifyHostConfigParametersTask(),
                new RefreshAgentConfigTask()).getStatus());
        Path config = Paths.get(standInRoot, ip, "home/admin/ocp_agent/conf/config.properties");
        assertTrue(Files.readString(config).contains("monagent.log.level=debug"));
    }

    @Test
    void agentModulesOfAServiceTypeAreSwitchedOnAndOff() {
        // OB_DEPLOYED start mode, and unlike the first test the agent's manager is started before
        // any module task runs.
        long hostId = fixture.saveHostWithAgent("127.0.8.2", HostAgentProcessStartMode.OB_DEPLOYED);
        fixture.runAgentManager(hostId);
        Context context = new Context();
        context.put(ContextKey.HOST_ID, hostId);
        // Module switching is scoped to the OB_CLUSTER service type. The skip list is empty, so no
        // host id is excluded.
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.OB_CLUSTER.name());
        context.putLongList(ContextKey.SKIP_OPERATION_HOST_IDS, List.of());

        // Activation must leave every recorded process running, and the deactivation below must
        // leave none running.
        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new ActiveAgentModuleTask()).getStatus());
        assertTrue(processes(hostId).stream().allMatch(HostAgentProcessEntity::getRunning));

        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new InactiveAgentModuleTask()).getStatus());
        assertTrue(processes(hostId).stream().noneMatch(HostAgentProcessEntity::getRunning));
    }

    @Test
    void theAgentIsReinstalledFromAPackageOfTheMetadb() throws Exception {
        FileUtils.deleteDirectory(Paths.get(standInRoot, "127.0.8.3").toFile());
        long hostId = fixture.saveHostWithAgent("127.0.8.3", HostAgentProcessStartMode.ALWAYS);
        fixture.runAgentManager(hostId);
        // Version 4.2.0 is installed first from a package saved in the metadb. The nanoTime build
        // number gives each saved package a distinct file name.
        String installed = fixture.savePackage("ocp-agent-ce", "4.2.0", String.valueOf(System.nanoTime()));
        hostOperationService.downloadAndInstallRpm(hostId, softwarePackageService.nullSafeGetPackageByName(installed),
                null, false);
        Context context = new Context();
        context.put(ContextKey.HOST_ID, hostId);
        context.put(ContextKey.OCP_AGENT_INSTALL_VERSION, "4.2.1");
        // RPM_NAME holds the file name that savePackage returns for the 4.2.1 package the
        // reinstall should use.
        context.put(ContextKey.RPM_NAME, fixture.savePackage("ocp-agent-ce", "4.2.1", String.valueOf(System.nanoTime())));

        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new PrepareReinstallOcpAgentTask(),
                new ReinstallOcpAgentTask(), new FinishReinstallOcpAgentTask()).getStatus());
        assertEquals(HostAgentStatus.AVAILABLE, agentStatus(hostId));
        assertEquals(HostStatus.AVAILABLE, hostRepository.findById(hostId).orElseThrow().getStatus());
        // Package record file kept in the host folder; version=4.2.1 there shows that the newer
        // package replaced the 4.2.0 one installed above.
        Path record = Paths.get(standInRoot, "127.0.8.3", "var/lib/stand-in/packages/ocp-agent-ce.properties");
        assertTrue(Files.readString(record).contains("version=4.2.1"));
    }

    @Test
    void theLegacyObAgentIsStoppedAndOtherProcessesKeepRunning() throws Exception {
        FileUtils.deleteDirectory(Paths.get(standInRoot, "127.0.8.6").toFile());
        // Host without an agent row; the three processes are started directly through the agent
        // executor.
        long hostId = fixture.saveHost("127.0.8.6");
        AgentExecutor agent = remoteExecutorFactory.createAgentExecutor(hostId);
        agent.startProcess("ob_agentd", "/home/admin/obagent/bin/ob_agentd -c conf/monagent.yaml");
        agent.startProcess("obstat", "/home/admin/obagent/bin/obstat");
        agent.startProcess("observer", "/home/admin/oceanbase/bin/observer -p 2881 ");
        Context context = new Context();
        context.put(ContextKey.HOST_ID, hostId);
        // The task gets an SSH credential for the host through HOST_CREDENTIAL_ID.
        context.put(ContextKey.HOST_CREDENTIAL_ID, fixture.saveSshCredential(hostId));

        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new UninstallLegacyObAgentTask()).getStatus());
        // ob_agentd and obstat must be gone, while observer, started from a different install
        // path, keeps running.
        assertFalse(hostOperationService.processExists(hostId, "ob_agentd"));
        assertFalse(hostOperationService.processExists(hostId, "obstat"));
        assertTrue(hostOperationService.processExists(hostId, "observer"));
    }

    @Test
    void theAgentIsInstalledOverSshAndRecorded() throws Exception {
        FileUtils.deleteDirectory(Paths.get(standInRoot, "127.0.8.4").toFile());
        long hostId = fixture.saveHost("127.0.8.4");
        // Package saved at the same version that the context asks to install.
        String rpm = fixture.savePackage("ocp-agent-ce", "4.2.1", String.valueOf(System.nanoTime()));
        Context context = new Context();
        context.put(ContextKey.HOST_ID, hostId);
        context.put(ContextKey.HOST_CREDENTIAL_ID, fixture.saveSshCredential(hostId));
        context.put(ContextKey.OCP_AGENT_INSTALL_VERSION, "4.2.1");
        context.put(ContextKey.SOFTWARE_PACKAGE_ID, softwarePackageService.nullSafeGetPackageByName(rpm).getId());
        // a process on the agent's manager port fails the install
        remoteExecutorFactory.createAgentExecutor(hostId).startProcess("nc",
                "nc -l " + HostAgentHelper.getManagerPort(hostId));
        // The chain must end FAILED while the manager port is taken.
        assertEquals(TaskState.FAILED,
                fixture.run(context, new CreateAgentCredentialTask(), new InstallOcpAgentTask()).getStatus());
        // Stops the nc process by a name matching its command line, freeing the port before the
        // second attempt.
        hostOperationService.forceStopProcessByName(hostId, "nc -l");

        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new CreateAgentCredentialTask(),
                new InstallOcpAgentTask(), new RecordOcpAgentInfoTask()).getStatus());
        assertEquals("4.2.1", hostAgentRepository.findInstalledAgentByHostId(hostId).orElseThrow().getVersion());
        // CreateAgentCredentialTask ran in both the failed and the successful chain, yet exactly
        // one AGENT credential is expected for the host.
        assertEquals(1, credentialService.listCredentials(AccessTargetType.AGENT, List.of(hostId)).size());
        // a push through the agent lands in the config file the install wrote
        context.put(ContextKey.OCP_AGENT_MODIFY_CONFIG_PARAMETERS, JsonUtils.toJsonString(
                List.of(UpdateConfigParameterParam.builder().name("monagent.log.level").value("debug").build())));
        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new ModifyHostConfigParametersTask()).getStatus());
        String config = Files.readString(Paths.get(standInRoot, "127.0.8.4",
                "home/admin/ocp_agent/conf/config.properties"));
        // The manager port key shows that the file was written by the install, and the debug value
        // shows that the push reached that same file.
        assertTrue(config.contains("monagent.log.level=debug") && config.contains("ocp.agent.manager.http.port="));

        long otherHostId = fixture.saveHost("127.0.8.5");
        // Only HOST_ID changes here; the credential, package and version keys of the previous host
        // stay in the context.
        context.put(ContextKey.HOST_ID, otherHostId);
        // FailingSubtask makes the chain fail after the credential step. The check below expects
        // no AGENT credential to remain for the new host.
        assertEquals(TaskState.FAILED,
                fixture.run(context, new CreateAgentCredentialTask(), new FailingSubtask()).getStatus());
        assertTrue(credentialService.listCredentials(AccessTargetType.AGENT, List.of(otherHostId)).isEmpty());
    }

    /**
     * Status of the host's installed agent; orElseThrow fails the test when the host has none.
     */
    private HostAgentStatus agentStatus(long hostId) {
        return hostAgentRepository.findInstalledAgentByHostId(hostId).orElseThrow().getStatus();
    }

    /**
     * The host's recorded agent processes, ordered by id.
     */
    private List<HostAgentProcessEntity> processes(long hostId) {
        return hostAgentProcessRepository.findByHostIdOrderById(hostId);
    }
}
