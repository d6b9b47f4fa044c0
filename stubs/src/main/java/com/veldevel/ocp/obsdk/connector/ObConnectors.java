// Stand-in for the SDK's connector pool: no cluster exists here, so a connector is the checked connect properties (an address that answers by the agent stand-in's rule, user, and the password of a user set through the stand-in), kept in a small cache.
package com.veldevel.ocp.obsdk.connector;

import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.service.ob.obsdk.mock.accessor.MockObAccessor;
import com.veldevel.ocp.service.ob.obsdk.mock.accessor.MockUserAccessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens (here: checks and caches) the connector of a target, and drops connectors by cluster or by
 * cluster, tenant and user. The cache holds at most HOLDER_CAPACITY connectors, dropping the least
 * recently used one, and drops connectors unused for MAX_IDLE_SECONDS.
 */
public final class ObConnectors {

    static final int HOLDER_CAPACITY = 256;
    static final long MAX_IDLE_SECONDS = 1800;

    private static final Map<String, Holder> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Holder> eldest) {
            return size() > HOLDER_CAPACITY;
        }
    };

    private ObConnectors() {
    }

    /**
     * Throws ConnectorInitFailedException when the properties name no address or no user, when no
     * address answers at its port, or when they give another password than the one set for the
     * user in the stand-in (MockUserAccessor).
     */
    public static synchronized ConnectProperties getObConnector(ConnectProperties properties) {
        boolean hasAddress = StringUtils.isNotBlank(properties.getAddress()) && properties.getPort() != null
                || properties.getObsAddrList() != null && !properties.getObsAddrList().isEmpty();
        if (!hasAddress) {
            throw new ConnectorInitFailedException("no address to connect to, cluster=" + properties.getClusterName());
        }
        if (!answers(properties)) {
            throw new ConnectorInitFailedException("Connection refused: no server answers at " + Objects.toString(
                    properties.getObsAddrList(), properties.getAddress() + ":" + properties.getPort()) + ", cluster="
                    + properties.getClusterName());
        }
        if (StringUtils.isBlank(properties.getUsername())) {
            throw new ConnectorInitFailedException("no user to connect as, cluster=" + properties.getClusterName());
        }
        if (!MockUserAccessor.acceptsLogin(MockObAccessor.tenantKey(properties), properties.getUsername(),
                properties.getPassword())) {
            throw new ConnectorInitFailedException("access denied for user " + properties.getUsername() + "@"
                    + properties.getTenantName() + ", cluster=" + properties.getClusterName());
        }
        dropIdle();
        CACHE.put(key(properties), new Holder(properties, System.currentTimeMillis()));
        return properties;
    }

    public static synchronized void invalidate(String clusterName) {
        CACHE.values().removeIf(h -> Objects.equals(h.properties.getClusterName(), clusterName));
    }

    public static synchronized void invalidate(String clusterName, String tenantName, String username) {
        CACHE.values().removeIf(h -> Objects.equals(h.properties.getClusterName(), clusterName)
                && Objects.equals(h.properties.getTenantName(), tenantName)
                && Objects.equals(h.properties.getUsername(), username));
    }

    public static long holderCapacity() {
        return HOLDER_CAPACITY;
    }

    public static long maxIdleSeconds() {
        return MAX_IDLE_SECONDS;
    }

    public static synchronized List<ConnectProperties> cached() {
        dropIdle();
        List<ConnectProperties> list = new ArrayList<>();
        CACHE.values().forEach(h -> list.add(h.properties));
        return list;
    }

    private static void dropIdle() {
        long oldest = System.currentTimeMillis() - MAX_IDLE_SECONDS * 1000;
        for (Iterator<Holder> it = CACHE.values().iterator(); it.hasNext(); ) {
            if (it.next().lastUsed < oldest) {
                it.remove();
            }
        }
    }

    /**
     * The address answers at its port, or one of the address list at its port, by the agent
     * stand-in's rule (an observer running at that SQL port in the address's folder, or a proxy of
     * that port).
     */
    public static boolean answers(ConnectProperties p) {
        return StringUtils.isNotBlank(p.getAddress()) && p.getPort() != null
                && AgentExecutor.answers(p.getAddress(), p.getPort())
                || p.getObsAddrList() != null && p.getObsAddrList().stream()
                        .anyMatch(a -> AgentExecutor.answers(a.getAddress(), a.getPort()));
    }

    private static String key(ConnectProperties p) {
        return String.join("|", Objects.toString(p.getClusterName(), ""), Objects.toString(p.getObClusterId(), ""),
                Objects.toString(p.getTenantName(), ""), Objects.toString(p.getUsername(), ""),
                Objects.toString(p.getAddress(), ""), Objects.toString(p.getPort(), ""),
                Objects.toString(p.getObsAddrList(), ""));
    }

    private static final class Holder {
        private final ConnectProperties properties;
        private final long lastUsed;

        private Holder(ConnectProperties properties, long lastUsed) {
            this.properties = properties;
            this.lastUsed = lastUsed;
        }
    }
}
