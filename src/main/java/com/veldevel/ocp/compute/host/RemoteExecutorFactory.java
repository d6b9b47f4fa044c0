package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.executor.SshExecutor;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates the executors that act on a saved host: through its agent (at the ports recorded for
 * the agent, else the configured ones) or over SSH with a login.
 */
@Component
public class RemoteExecutorFactory {

    @Autowired
    private HostServiceManager hostServiceManager;

    @Autowired
    private HostAgentRepository hostAgentRepository;

    @Autowired
    private ExecutorPropertiesBuilder executorPropertiesBuilder;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * With the agent's basic auth user of the settings; the agent's password comes with its
     * credential, which is not looked up here.
     */
    public AgentExecutor createAgentExecutor(Long hostId) {
        return createAgentExecutor(hostId, propertyManager.getAgentAuthUsername(), null);
    }

    public AgentExecutor createAgentExecutor(Long hostId, String username, String password) {
        Optional<HostAgentEntity> agent = hostAgentRepository.findInstalledAgentByHostId(hostId);
        String managerPort = agent.map(HostAgentEntity::getManagerPort).orElse(null);
        String monitorPort = agent.map(HostAgentEntity::getMonitorPort).orElse(null);
        return createAgentExecutor(hostId, managerPort, monitorPort, username, password);
    }

    /**
     * For an agent just installed at the given ports, before they are recorded.
     */
    public AgentExecutor createAgentExecutorWithPort(long hostId, String managerPort, String monitorPort) {
        return createAgentExecutor(hostId, managerPort, monitorPort, propertyManager.getAgentAuthUsername(), null);
    }

    public SshExecutor createSshExecutor(Long hostId, SshSecret secret) {
        HostEntity host = hostServiceManager.nullSafeGet(hostId);
        return new SshExecutor(executorPropertiesBuilder.buildSshExecutorProperties(host.getVpc().getId(),
                host.getInnerIpAddress(), host.getSshPort(), secret));
    }

    private AgentExecutor createAgentExecutor(Long hostId, String managerPort, String monitorPort, String username,
            String password) {
        HostEntity host = hostServiceManager.nullSafeGet(hostId);
        Integer mgrPort = StringUtils.isNotEmpty(managerPort) ? Integer.valueOf(managerPort)
                : propertyManager.getAgentManagerHttpPort();
        Integer monPort = StringUtils.isNotEmpty(monitorPort) ? Integer.valueOf(monitorPort)
                : propertyManager.getAgentMonitorHttpPort();
        return new AgentExecutor(executorPropertiesBuilder.buildAgentExecutorProperties(host.getVpc().getId(),
                host.getInnerIpAddress(), mgrPort, monPort, username, password));
    }
}
