package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeRepository;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.executor.model.agent.request.UpdateAgentConfigRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The config of each host's agent: items are written into the agent; the values a user set for
 * the host (its changes of the HOST scope in the metadb) can be written again later.
 */
@Slf4j
@Component
public class HostAgentConfigManager {

    @Autowired
    private HostAgentConfigPropertiesChangeRepository changeRepository;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * Writes the items into the agent of the host.
     */
    public void configAgent(Long hostId, List<ConfigItem> items) {
        configAgent(remoteExecutorFactory.createAgentExecutor(hostId), items);
        log.info("Configured agent of host {}: {}", hostId, items.stream().map(ConfigItem::getKey)
                .collect(Collectors.toList()));
    }

    /**
     * Writes the items into the agent without storing them.
     */
    public void configAgent(AgentExecutor agentExecutor, List<ConfigItem> items) {
        UpdateAgentConfigRequest request = new UpdateAgentConfigRequest();
        request.setConfigs(new ArrayList<>(items));
        agentExecutor.updateConfig(request);
    }

    /**
     * The values stored for the host, by key.
     */
    public Map<String, String> getHistoryAgentConfig(long hostId) {
        Map<String, String> config = new LinkedHashMap<>();
        changeRepository.findByServiceIdAndServiceType(hostId, ServiceType.HOST)
                .forEach(change -> config.put(change.getName(), change.getCurrentValue()));
        return config;
    }

    /**
     * Writes all values stored for the host into its agent again.
     */
    public void refreshAgentConfig(Long hostId) {
        List<ConfigItem> items = getHistoryAgentConfig(hostId).entrySet().stream()
                .map(entry -> new ConfigItem(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
        configAgent(remoteExecutorFactory.createAgentExecutor(hostId), items);
    }
}
