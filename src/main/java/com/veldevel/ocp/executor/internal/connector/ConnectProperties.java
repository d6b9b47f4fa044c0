package com.veldevel.ocp.executor.internal.connector;

import com.veldevel.ocp.common.json.MaskField;
import com.veldevel.ocp.executor.internal.constant.enums.Protocol;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * How to reach one host: over SSH at the SSH port with a login, or through its agent at the
 * manager port (and monitor port) with the agent's basic auth. Timeouts are in milliseconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConnectProperties {

    private Protocol protocol;

    private Long vpcId;

    private String address;

    private Integer port;

    /**
     * The agent's monitor port; HTTP only.
     */
    private Integer monitorPort;

    private String username;

    @ToString.Exclude
    @MaskField
    private String password;

    /**
     * Private key text for an SSH login by key.
     */
    @ToString.Exclude
    @MaskField
    private String privateKey;

    private Integer connectTimeoutMillis;

    private Integer readTimeoutMillis;
}
