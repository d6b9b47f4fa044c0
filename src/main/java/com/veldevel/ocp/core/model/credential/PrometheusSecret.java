package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.common.json.MaskField;

import lombok.Data;
import lombok.ToString;

/**
 * A Prometheus that scrapes the hosts' agents: its address, the user it calls the server's API
 * with, and the basic-auth user it scrapes the agents with.
 */
@Data
public class PrometheusSecret {

    private String username;

    @MaskField
    @ToString.Exclude
    private String password;

    @MaskField
    @ToString.Exclude
    private String rawPassword;

    private String address;

    private String port;

    private String authUserName;

    @MaskField
    @ToString.Exclude
    private String authPassword;

    private String status;
}
