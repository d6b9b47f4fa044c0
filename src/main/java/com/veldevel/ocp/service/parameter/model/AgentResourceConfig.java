/*
 * Lombok builder-built record of one host's IP, name, zone, process name and CPU and memory specs.
 */
package com.veldevel.ocp.service.parameter.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class AgentResourceConfig {
    private String hostIp;
    private String hostName;
    private String zone;
    private String processName;
    private String cpuSpec;
    private String memSpec;
}
