package com.veldevel.ocp.compute.agent.param;

import com.veldevel.ocp.core.constant.compute.HostAgentStatus;

import lombok.Data;

/**
 * The agent just installed on a host: its package, version, folders, ports and first status.
 */
@Data
public class CreateHostAgentRequest {

    private Long softwarePackageId;

    private String version;

    private String installHome;

    private String logHome;

    private HostAgentStatus initialStatus;

    private String mgragentPort;

    private String monagentPort;
}
