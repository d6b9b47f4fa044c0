package com.veldevel.ocp.compute.host.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names a host by its inner IP address.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HostIdentity {

    private String innerIpAddress;
}
