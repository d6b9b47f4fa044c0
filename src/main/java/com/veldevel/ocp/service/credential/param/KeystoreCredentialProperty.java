/*
 * Describes one Oracle tenant keystore credential: the owning cluster and tenant by ID and name,
 * the keystore name and its password.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.common.json.MaskField;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class KeystoreCredentialProperty {

    /**
     * Positive treats null as valid, so both IDs may be left out while the three names must be
     * non-null.
     */
    @Schema(description = "集群id")
    @Positive
    private Long clusterId;

    @Schema(description = "租户id")
    @Positive
    private Long tenantId;

    @Schema(description = "集群名")
    @NotNull
    private String clusterName;

    @Schema(description = "租户名")
    @NotNull
    private String tenantName;

    @Schema(description = "Oracle 租户的 keystore 名")
    @NotNull
    private String keystore;

    /**
     * Left out of the Lombok-generated toString and marked MaskField. It is the only field here
     * without a constraint annotation.
     */
    @Schema(description = "密码")
    @MaskField
    @ToString.Exclude
    private String password;
}
