package com.veldevel.ocp.obsdk;

import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectors;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, per connection target (cluster, tenant, user and address), whether the last attempt
 * to connect failed, so that callers can fail fast instead of trying again.
 */
public final class ObSdkContext {

    private static final Map<String, Boolean> CONNECT_STATES = new ConcurrentHashMap<>();

    private ObSdkContext() {
    }

    /**
     * True only when the last recorded attempt for this target failed and the connector pool, which
     * tries a failed target again, still finds no server answering there.
     */
    public static boolean connectFailed(ConnectProperties properties) {
        return Boolean.FALSE.equals(CONNECT_STATES.get(key(properties))) && !ObConnectors.answers(properties);
    }

    public static void setConnectState(ConnectProperties properties, boolean connected) {
        CONNECT_STATES.put(key(properties), connected);
    }

    /**
     * Forgets every recorded state.
     */
    public static void clear() {
        CONNECT_STATES.clear();
    }

    private static String key(ConnectProperties p) {
        return String.join("|", Objects.toString(p.getClusterName(), ""), Objects.toString(p.getObClusterId(), ""),
                Objects.toString(p.getTenantName(), ""), Objects.toString(p.getUsername(), ""),
                Objects.toString(p.getAddress(), ""), Objects.toString(p.getPort(), ""));
    }
}
