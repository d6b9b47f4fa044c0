package com.veldevel.ocp.compute.host.param;

import lombok.Data;

/**
 * Finds hosts by the OB cluster they serve (part of its host service name) and by inner IP; an
 * empty value does not restrict.
 */
@Data
public class FindHostParams {

    private String clusterName;

    private String innerIpAddress;
}
