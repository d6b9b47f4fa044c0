/*
 * Carries the identity and parent of a resource that an audit event concerns, as an
 * OpenAPI-documented data object whose accessors, builder and constructors Lombok generates.
 */
package com.veldevel.ocp.service.audit.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Every field is a wrapper or reference type, so the no-args constructor leaves each one null
 * until it is set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "审计事件元信息")
public class AuditEventResource {

    @Schema(description = "自增主键")
    private Long id;

    @Schema(description = "资源ID，ClusterId、tenantId、hostId etc.")
    private Long resourceId;

    @Schema(description = "资源名，cluster:ob_cluster_id、tenant、ip etc.")
    private String resourceName;

    @Schema(description = "父资源，例如tenant资源的父资源是cluster，这里是cluster:ob_cluster_id")
    private String parentResource;

}
