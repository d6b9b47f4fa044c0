package com.veldevel.ocp.compute.agent.model;

import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A process of a host's agent: how it is started, when it runs, the ports it listens on (";"
 * between several) and whether it was running when last looked at.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostAgentProcess {

    private Long id;

    private Long hostId;

    private String name;

    private String startCommand;

    private HostAgentProcessStartMode startMode;

    private String ports;

    private Boolean running;
}
