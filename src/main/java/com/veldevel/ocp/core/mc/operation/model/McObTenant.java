package com.veldevel.ocp.core.mc.operation.model;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tenant as all management instances see it, with the instance that manages it and, for a
 * standby, where its primary is.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McObTenant {
    private Long ocpClusterId;
    private Long tenantId;
    private Long obTenantId;
    private String clusterName;
    private Long obClusterId;
    private String tenantName;
    private TenantMode mode;
    private TenantRole role;
    private Long primaryTenantOcpClusterId;
    private Long primaryTenantId;
    private String serviceName;
    private ServiceNameStatus serviceNameStatus;

    public boolean hasPrimaryInfo() {
        return primaryTenantOcpClusterId != null && primaryTenantId != null;
    }
}
