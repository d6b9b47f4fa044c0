package com.veldevel.ocp.obsdk.connector;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One open connector, for the statistics page.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObConnectorStatEntry {

    private String clusterName;
    private String tenantName;
    private String username;
    private Location location;

    /**
     * Where the connector is kept: in the cache, or waiting to be closed.
     */
    public enum Location {
        CACHE,
        DELAYED_CLOSE_LIST,
    }
}
