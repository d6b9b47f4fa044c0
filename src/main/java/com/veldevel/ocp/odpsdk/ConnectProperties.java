package com.veldevel.ocp.odpsdk;

import lombok.Builder;
import lombok.Data;

/**
 * Where and as whom to connect to a proxy.
 */
@Data
@Builder
public class ConnectProperties {
    private String address;
    private Integer port;
    private String username;
    private String tenantName;
    private String password;
}
