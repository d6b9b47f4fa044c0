/*
 * Reports one server's core-binding status: its ID, zone name and IP, the bound core range as
 * text, and whether binding is enabled, each with a schema description for API documentation.
 */
package com.veldevel.ocp.service.bindcpucore.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ServerBindCoreState {

    @Schema(description = "Server ID")
    private Long serverId;

    @Schema(description = "Zone名")
    private String zoneName;

    @Schema(description = "Server IP")
    private String serverIp;

    @Schema(description = "绑核范围")
    private String cpuCoreBindRange;

    @Schema(description = "是否开启绑核 true/false")
    private Boolean enabled;
}
