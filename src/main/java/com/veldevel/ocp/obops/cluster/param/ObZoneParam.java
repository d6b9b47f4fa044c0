package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.Data;

/**
 * A zone of a cluster to create: its name, IDC, the hosts (ids) of its servers, the install
 * package and the host architecture it asks for.
 */
@Data
public class ObZoneParam {
    private String name;
    private String idcName;
    private List<Long> servers;
    private String rpmName;
    private String architecture;
}
