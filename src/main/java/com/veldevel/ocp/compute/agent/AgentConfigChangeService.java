package com.veldevel.ocp.compute.agent;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Brings changed agent settings onto a host.
 */
@Slf4j
@Service
public class AgentConfigChangeService {

    @Autowired
    private HostAgentConfigManager hostAgentConfigManager;

    /**
     * Writes the settings stored for the host into its agent.
     */
    public void pushConfigChange(long hostId) {
        log.info("Pushing agent config changes to host {}", hostId);
        hostAgentConfigManager.refreshAgentConfig(hostId);
    }
}
