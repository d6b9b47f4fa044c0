/*
 * Lombok-generated data holder pairing the old standby tenant and its cluster with the primary
 * tenant and its cluster, so one object can carry both sides of a standby rebuild.
 */
package com.veldevel.ocp.service.sop.operation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies getters, setters, equals/hashCode, a builder and both constructors, so adding a
 * field changes the all-args constructor's parameter order.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RebuildStandbyTenantOperationObjects {

    // old standby tenant
    private String oldStandbyTenant;
    private String oldStandbyTenantName;
    private String oldStandbyCluster;
    private String oldStandbyClusterName;

    // primary tenant
    private String primaryTenant;
    private String primaryTenantName;
    private Long primaryTenantId;
    private String primaryCluster;
    private String primaryClusterName;
    private Long primaryClusterId;
    private Long primaryOcpClusterId;
}
