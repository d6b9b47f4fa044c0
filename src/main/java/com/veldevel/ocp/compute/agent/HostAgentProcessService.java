/*
 * Keeps one metadb record per agent process of a host and drives the live processes through the
 * host's agent executor. createAgentProcess has to run first: it reads the installed agent's home
 * and ports and writes one record each for the daemon, manager and monitor, all marked not
 * running. The start and stop paths then load these records in id order, optionally narrow them to
 * a single start mode, act on each process remotely and save its running flag after each one.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessRepository;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.request.KillProcessRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The processes of a host's agent: the daemon, the manager (at the manager port) and the monitor
 * (at the monitor port), each started from bin/ under the agent home.
 */
@Slf4j
@Service
public class HostAgentProcessService {

    private static final String DAEMON = "ocp_agentd";

    private static final String MANAGER = "ocp_mgragent";

    private static final String MONITOR = "ocp_monagent";

    /**
     * The records are created in this order: daemon, manager, monitor.
     */
    private static final List<String> PROCESSES = Arrays.asList(DAEMON, MANAGER, MONITOR);

    @Autowired
    private HostAgentRepository hostAgentRepository;

    @Autowired
    private HostAgentProcessRepository hostAgentProcessRepository;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * Records the agent's processes of the host with the start mode, replacing earlier records.
     */
    @Transactional(rollbackFor = Exception.class)
    public void createAgentProcess(long hostId, HostAgentProcessStartMode startMode) {
        // If the host has no installed agent, this throws NotFoundException before any record is
        // deleted.
        HostAgentEntity agent = hostAgentRepository.findInstalledAgentByHostId(hostId)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND,
                        HostAgentEntity.class.getSimpleName(), hostId));
        // Old records are removed first, so a second call replaces the rows instead of adding to
        // them; the transaction rolls the delete and the saves back together on any exception.
        hostAgentProcessRepository.deleteByHostId(hostId);
        for (String name : PROCESSES) {
            HostAgentProcessEntity process = new HostAgentProcessEntity();
            process.setHostId(hostId);
            process.setName(name);
            // With an install home of "/opt/agent", the manager's command is
            // "/opt/agent/bin/ocp_mgragent".
            process.setStartCommand(agent.getInstallHome() + "/bin/" + name);
            process.setStartMode(startMode);
            process.setPorts(portOf(name, agent));
            // Records start as not running; only start sets the flag to true.
            process.setRunning(false);
            hostAgentProcessRepository.save(process);
        }
    }

    public void startAllAgentProcesses(long hostId) {
        start(hostId, hostAgentProcessRepository.findByHostIdOrderById(hostId));
    }

    public void stopAllAgentProcesses(long hostId) {
        stop(hostId, hostAgentProcessRepository.findByHostIdOrderById(hostId));
    }

    public void startAgentProcesses(long hostId, HostAgentProcessStartMode startMode) {
        start(hostId, ofMode(hostId, startMode));
    }

    public void stopAgentProcesses(long hostId, HostAgentProcessStartMode startMode) {
        stop(hostId, ofMode(hostId, startMode));
    }

    /**
     * The port a process listens on, from the agent record: the manager and monitor ports.
     */
    private static String portOf(String processName, HostAgentEntity agent) {
        if (MANAGER.equals(processName)) {
            return agent.getManagerPort();
        }
        // The daemon gets null, because the agent record has no port for it.
        return MONITOR.equals(processName) ? agent.getMonitorPort() : null;
    }

    private List<HostAgentProcessEntity> ofMode(long hostId, HostAgentProcessStartMode startMode) {
        // Filters in memory by start mode and keeps the id order of the full list.
        return hostAgentProcessRepository.findByHostIdOrderById(hostId).stream()
                .filter(process -> process.getStartMode() == startMode)
                .collect(Collectors.toList());
    }

    private void start(long hostId, List<HostAgentProcessEntity> processes) {
        // One executor serves the whole batch. The method is not transactional, so if a start
        // throws partway, processes already handled keep their saved running flag and the rest are
        // left untouched.
        AgentExecutor agent = remoteExecutorFactory.createAgentExecutor(hostId);
        for (HostAgentProcessEntity process : processes) {
            agent.startProcess(process.getName(), process.getStartCommand());
            // The flag is saved after each process rather than once at the end, so the records
            // follow progress step by step.
            process.setRunning(true);
            hostAgentProcessRepository.save(process);
            log.info("Started {} on host {}", process.getName(), hostId);
        }
    }

    private void stop(long hostId, List<HostAgentProcessEntity> processes) {
        AgentExecutor agent = remoteExecutorFactory.createAgentExecutor(hostId);
        for (HostAgentProcessEntity process : processes) {
            // The process is matched by its start command as keyword; that command holds the full
            // bin path, which differs for each of the three processes.
            agent.killProcess(KillProcessRequest.builder()
                    .processKeywords(Collections.singletonList(process.getStartCommand()))
                    .build());
            process.setRunning(false);
            hostAgentProcessRepository.save(process);
            log.info("Stopped {} on host {}", process.getName(), hostId);
        }
    }
}
