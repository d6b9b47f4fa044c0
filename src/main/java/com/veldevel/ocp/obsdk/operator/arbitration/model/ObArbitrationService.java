package com.veldevel.ocp.obsdk.operator.arbitration.model;

import lombok.Data;

/**
 * The arbitration service a cluster uses, as "ip:port", and the one it used before a replace.
 */
@Data
public class ObArbitrationService {

    private String arbitrationService;
    private String previousArbitrationService;
}
