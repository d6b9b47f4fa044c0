/*
 * Pairs an action-group key with the resources it covers; Lombok generates the accessors,
 * equality, a builder and both constructors, so instances can be built fluently or filled in by a
 * deserializer.
 */
package com.veldevel.ocp.service.iam.user.model;

import com.veldevel.ocp.core.security.organization.model.Resource;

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
public class RoleResourcesInfo {

    @Schema(description = "操作组key")
    private String actionGroupKey;

    @Schema(description = "资源详情信息")
    private List<Resource> resourcesInfos;


}
