/*
 * Carries only the agent's install directory for a request to start that agent.
 */
package com.veldevel.ocp.executor.model.agent.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Starts the agent installed under agentHome.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartOcpAgentRequest {

    private String agentHome;
}
