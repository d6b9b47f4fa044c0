package com.veldevel.ocp.obsdk.connector;

/**
 * How a connection reaches a cluster: straight to a server, or through a proxy.
 */
public enum ConnectionMode {
    DIRECT,
    PROXY,
    ;

    /**
     * Case-insensitive; throws for a name that is no mode.
     */
    public static ConnectionMode fromValue(String value) {
        for (ConnectionMode mode : values()) {
            if (mode.name().equalsIgnoreCase(value)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("unknown connection mode: " + value);
    }
}
