// Stand-in for the SDK's connector statistics: reports the cache of the ObConnectors stand-in.
package com.veldevel.ocp.obsdk.stats;

import com.veldevel.ocp.obsdk.connector.ObConnectorStatEntry;
import com.veldevel.ocp.obsdk.connector.ObConnectors;

import java.util.List;

/**
 * Size limits and content of the connector cache.
 */
public final class ObSdkStats {

    private ObSdkStats() {
    }

    public static long getHolderCapacity() {
        return ObConnectors.holderCapacity();
    }

    public static long getMaxIdleSeconds() {
        return ObConnectors.maxIdleSeconds();
    }

    /**
     * Every cached connector; connectors are closed at once when dropped, so none waits in a
     * delayed-close list.
     */
    public static List<ObConnectorStatEntry> getConnectorStatEntries() {
        return ObConnectors.cached().stream()
                .map(p -> new ObConnectorStatEntry(p.getClusterName(), p.getTenantName(), p.getUsername(),
                        ObConnectorStatEntry.Location.CACHE))
                .toList();
    }
}
