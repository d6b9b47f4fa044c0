/*
 * Carries a stored core-binding configuration: its identifier, the zones it applies to, and the
 * CPU core range as text, each with a schema description for API documentation.
 */
package com.veldevel.ocp.service.bindcpucore.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BindCpuCoreConfigInfo {

    @Schema(description = "ID")
    private Long id;

    @Schema(description = "Zone集合")
    private List<String> zoneList;

    @Schema(description = "绑核 CPU核范围")
    private String cpuCoreBindRange;
}
