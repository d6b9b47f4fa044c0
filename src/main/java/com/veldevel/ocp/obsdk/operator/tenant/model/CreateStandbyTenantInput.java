package com.veldevel.ocp.obsdk.operator.tenant.model;

import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;

import java.util.List;

import lombok.Data;

/**
 * A standby tenant to create, and how it reaches its primary.
 */
@Data
public class CreateStandbyTenantInput {

    private String name;
    private String primaryZone;
    private String locality;
    private String primaryTenant;
    private String primaryUsername;
    private String primaryPassword;
    private List<ObAccessPoint> accessPointList;
    private List<String> resourcePoolList;
}
