/*
 * Describes one permission granted to a role: a required action-group key, an optional parent
 * resource id, and the resource ids it covers.
 */
package com.veldevel.ocp.service.iam.user.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "角色权限")
public class RolePermissionParam {

    @Schema(description = "操作组key")
    @NotEmpty
    private String actionGroupKey;

    @Schema(description = "父资源ID")
    private Long parentResourceId;

    @Schema(description = "资源ID列表, 全部资源使用 * 表示")
    private List<String> resources;

}
