/*
 * Lombok data class with constructors and a builder holding object storage account settings; Bean
 * Validation rejects it when type, endpoint, region or access key id is null.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.common.json.MaskField;
import com.veldevel.ocp.core.constant.credential.ObjectStorageType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ObjectStorageCredentialProperty {

    @NotNull
    @Schema(description = "对象存储类型，支持 S3/OSS/OBS等")
    private ObjectStorageType objectStorageType;

    @NotNull
    @Schema(description = "对象存储访问域名")
    private String endpoint;

    @NotNull
    @Schema(description = "地域")
    private String region;

    @NotNull
    @Schema(description = "Access Key Id")
    private String accessKeyId;

    @Schema(description = "Access Key Secret")
    @MaskField
    private String accessKeySecret;
}
