package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import lombok.Data;

/**
 * A tenant as the service layer shows it, with its cluster. zoneList names its zones, separated by
 * semicolons.
 */
@Data
public class Tenant {
    private Long id;
    private Long obTenantId;
    private String name;
    private TenantStatus status;
    private TenantRole role;
    private String zoneList;
    private Long clusterId;
    private Long obClusterId;
    private String clusterName;
    private ObClusterType clusterType;
}
