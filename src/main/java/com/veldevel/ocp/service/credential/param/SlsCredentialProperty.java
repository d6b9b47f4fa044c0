/*
 * Holds the connection settings for SLS, used as a credential property. Endpoint, project and
 * access key are @NotNull, so bean validation rejects them when missing, while region may be null.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.common.json.MaskField;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SLS 连接信息
 *
 *
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SlsCredentialProperty {

    @Schema(description = "SLS 地域")
    private String region;

    @Schema(description = "SLS endpoint地址")
    @NotNull
    private String endpoint;

    @Schema(description = "SLS project名称")
    @NotNull
    private String project;

    @Schema(description = "SLS 的 AK")
    @NotNull
    private String accessKey;

    @Schema(description = "SLS 的 SK")
    @MaskField
    private String accessSecret;
}
