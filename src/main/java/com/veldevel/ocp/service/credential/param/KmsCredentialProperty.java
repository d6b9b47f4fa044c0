/*
 * Connection details for a cloud provider's KMS: provider type, access key pair, master key ID,
 * endpoint and optional region.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.common.json.MaskField;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class KmsCredentialProperty {

    /**
     * NotBlank rejects null, empty and whitespace-only values, unlike the NotNull checks on the
     * keystore fields.
     */
    @Schema(description = "KMS云厂商类型")
    @NotBlank
    private String kmsProvider;

    @Schema(description = "访问云厂商KMS的AK")
    @NotBlank
    private String accessKeyId;

    /**
     * Kept out of toString and marked MaskField, so the secret stays out of logged object strings.
     */
    @Schema(description = "访问云厂商KMS的SK")
    @MaskField
    @NotBlank
    @ToString.Exclude
    private String accessKeySecret;

    /**
     * Carries no constraint, so it may be null.
     */
    @Schema(description = "访问云厂商KMS的SK版本号")
    private String accessKeySecretVersion;

    @Schema(description = "云厂商KMS生成的主密钥id")
    @NotBlank
    private String cmkId;

    @Schema(description = "云厂商KMS服务的endpoint")
    @NotBlank
    private String endpoint;

    @Schema(description = "区域（仅当kmsProvider为TENCENT时需要） 如：ap-guangzhou")
    private String region;
}
