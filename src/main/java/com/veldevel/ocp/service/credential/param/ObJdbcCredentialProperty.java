/*
 * JDBC login data for one tenant in a cluster: IDs, names, the username and its password.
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
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ObJdbcCredentialProperty {

    /**
     * Positive still accepts null, so the ID may be left out while the name fields are required.
     */
    @Positive
    @Schema(description = "集群id")
    private Long clusterId;
    @Positive
    @Schema(description = "租户id")
    private Long tenantId;
    @NotNull
    @Schema(description = "集群名")
    private String clusterName;
    @NotNull
    @Schema(description = "租户名")
    private String tenantName;
    @NotNull
    @Schema(description = "密码对应的用户名称")
    private String username;
    /**
     * ToString.Exclude keeps the password out of the Lombok-generated toString text.
     */
    @Schema(description = "用户密码")
    @MaskField
    @ToString.Exclude
    private String password;

}
