/*
 * Brings the stored process records of a host's agent in line with the host.
 * refreshProcessesRunningInfoOnHost asks the agent on the host, through one executor, whether each
 * recorded start command runs and saves the answer per record; fixProcessPorts copies the manager
 * and monitor ports of the installed agent record onto the process records of those two names.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessRepository;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.request.CountProcessRequest;

import java.util.Collections;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the recorded processes of a host's agent in line with the host.
 */
@Slf4j
@Service
public class HostProcessService {

    /**
     * Process names whose ports fixProcessPorts takes from the agent record; records with any
     * other name keep their ports.
     */
    private static final String MANAGER = "ocp_mgragent";

    private static final String MONITOR = "ocp_monagent";

    @Autowired
    private HostAgentRepository hostAgentRepository;

    @Autowired
    private HostAgentProcessRepository hostAgentProcessRepository;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * Asks the host which of the recorded processes run, by their start command.
     */
    public void refreshProcessesRunningInfoOnHost(Long hostId) {
        AgentExecutor agent = remoteExecutorFactory.createAgentExecutor(hostId);
        for (HostAgentProcessEntity process : hostAgentProcessRepository.findByHostIdOrderById(hostId)) {
            // A process counts as running when the agent finds at least one process matching its
            // start command as a keyword; each record is saved as soon as it is checked.
            boolean running = agent.countProcess(CountProcessRequest.builder()
                    .processKeywords(Collections.singletonList(process.getStartCommand()))
                    .build()) > 0;
            process.setRunning(running);
            hostAgentProcessRepository.save(process);
        }
    }

    /**
     * Sets the ports of the manager and monitor processes to those of the agent record.
     */
    public void fixProcessPorts(Long hostId) {
        Optional<HostAgentEntity> agent = hostAgentRepository.findInstalledAgentByHostId(hostId);
        // With no installed agent for the host there are no ports to copy, so the records are left
        // as they are.
        if (!agent.isPresent()) {
            return;
        }
        for (HostAgentProcessEntity process : hostAgentProcessRepository.findByHostIdOrderById(hostId)) {
            if (MANAGER.equals(process.getName())) {
                process.setPorts(agent.get().getManagerPort());
            } else if (MONITOR.equals(process.getName())) {
                process.setPorts(agent.get().getMonitorPort());
            } else {
                // Records of other names are neither saved nor logged.
                continue;
            }
            hostAgentProcessRepository.save(process);
            log.info("Ports of {} on host {} set to {}", process.getName(), hostId, process.getPorts());
        }
    }
}
