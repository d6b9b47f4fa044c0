/*
 * Describes one requested core-binding item: a core range string that bean validation rejects when
 * null, plus an optional list of target zones.
 */
package com.veldevel.ocp.service.bindcpucore.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BindCpuCoreRequest {

    @Schema(description = "绑核 CPU核范围")
    @NotNull(message = "{error.common.field.value.not.null}")
    private String cpuCoreBindRange;

    @Schema(description = "Zone集合")
    private List<String> zoneList;
}
