package com.veldevel.ocp.core.model.ob;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.constant.ob.cluster.RootServerRole;

import lombok.Data;

/**
 * One entry of a cluster's rootservice list: the server address "ip:rpcPort", its SQL port and
 * its role.
 */
@Data
public class RootServer {

    private String address;

    private RootServerRole role;

    private Integer sql_port;

    @JsonIgnore
    public String getSvrIp() {
        return IPUtils.splitAddress(address)[0];
    }

    @JsonIgnore
    public Integer getSvrPort() {
        return Integer.valueOf(IPUtils.splitAddress(address)[1]);
    }
}
