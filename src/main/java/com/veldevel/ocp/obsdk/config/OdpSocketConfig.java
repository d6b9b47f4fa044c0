package com.veldevel.ocp.obsdk.config;

import lombok.Data;

/**
 * Settings of a connection made through an in-process proxy client.
 */
@Data
public class OdpSocketConfig {

    /**
     * URL the proxy client reads its cluster list from.
     */
    private String obproxyConfigServerUrl;
}
