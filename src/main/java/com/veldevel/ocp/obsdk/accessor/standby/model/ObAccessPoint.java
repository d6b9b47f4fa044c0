package com.veldevel.ocp.obsdk.accessor.standby.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An address on which a tenant takes SQL connections.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObAccessPoint {

    private String ip;
    private Integer port;
}
