package com.veldevel.ocp.obops.common.param;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * The package operating system of each zone, per cluster: cluster id to (zone name to system).
 */
@Data
public class ClusterZoneOsListParam {

    private Map<String, Map<String, String>> clusterZoneOsMap = new HashMap<>();

    public static ClusterZoneOsListParam fromMap(Map<String, Map<String, String>> clusterZoneOsMap) {
        ClusterZoneOsListParam param = new ClusterZoneOsListParam();
        param.setClusterZoneOsMap(new HashMap<>(clusterZoneOsMap));
        return param;
    }

    /**
     * The zones' systems of the cluster; null when the cluster is not listed.
     */
    public Map<String, String> getZoneOsMapByClusterId(Long clusterId) {
        return clusterZoneOsMap.get(String.valueOf(clusterId));
    }
}
