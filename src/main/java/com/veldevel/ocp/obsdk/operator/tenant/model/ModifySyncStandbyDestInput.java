package com.veldevel.ocp.obsdk.operator.tenant.model;

import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;

import java.util.List;

import lombok.Data;

/**
 * The synchronous standby destination of a tenant: the other tenant, how to log in and reach it.
 */
@Data
public class ModifySyncStandbyDestInput {

    private String tenant;
    private String username;
    private String password;
    private List<ObAccessPoint> accessPointList;
    private Integer netTimeoutSeconds;
    private Integer healthCheckIntervalSeconds;
}
