package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.Data;

/**
 * The value of one cluster parameter on one server.
 */
@Data
public class ObParameter {

    private String name;
    private String value;
    private String svrIp;
}
