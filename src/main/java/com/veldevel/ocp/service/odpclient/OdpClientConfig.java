package com.veldevel.ocp.service.odpclient;

import com.veldevel.ocp.obsdk.config.OdpSocketConfig;

import org.springframework.stereotype.Component;

/**
 * Settings of the proxy client that runs beside this server.
 */
@Component
public class OdpClientConfig {

    /**
     * A new config on every call, so a caller may set its own config server URL.
     */
    public OdpSocketConfig toSocketConfig() {
        return new OdpSocketConfig();
    }
}
