/*
 * Wraps a non-empty list of core-binding items; @Valid cascades validation into each item, so a
 * null core range in any element fails the whole request.
 */
package com.veldevel.ocp.service.bindcpucore.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ObBindCpuCoreRequest {

    @Schema(description = "绑核配置集合")
    @NotEmpty(message = "error.common.field.value.not.empty")
    @Valid
    private List<BindCpuCoreRequest> cpuCoreBindConfigItems;
}
