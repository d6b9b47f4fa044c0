package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Creating a standby tenant of a primary tenant in a cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateStandbyTenantParam {
    private String name;
    private Long primaryOcpClusterId;
    private Long primaryTenantId;
    private Long standbyClusterId;
    private String primaryZone;
    private LogTransportMode logTransportMode;
    private Boolean restoreTenant;
    private Boolean forceDirectlyCreateNetworkStandby;
}
