package com.veldevel.ocp.compute.agent.model;

import com.veldevel.ocp.core.constant.compute.HostAgentStatus;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The agent installed on a host, with its processes. Ports are kept as text, as the agent's
 * config has them.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostAgent {

    private Long id;

    private Long hostId;

    private String version;

    private Long softwarePackageId;

    private String installHome;

    private String logHome;

    private String managerPort;

    private String monitorPort;

    private HostAgentStatus status;

    private OffsetDateTime lastAvailableTime;

    private OffsetDateTime lastInstallTime;

    @Builder.Default
    private List<HostAgentProcess> processes = new ArrayList<>();
}
