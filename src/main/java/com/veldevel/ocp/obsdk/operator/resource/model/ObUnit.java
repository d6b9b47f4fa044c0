package com.veldevel.ocp.obsdk.operator.resource.model;

import lombok.Data;

/**
 * One resource unit of a tenant on one server.
 */
@Data
public class ObUnit {

    private Long tenantId;
    private String svrIp;
    private Integer svrPort;

    /**
     * The server as "ip:port".
     */
    public String getAddress() {
        return svrIp + ":" + svrPort;
    }
}
