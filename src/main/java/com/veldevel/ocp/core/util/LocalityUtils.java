package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads tenant localities such as "FULL{1}@z1,FULL{1}@z2,READONLY{1}@z3" or "F@z1,F@z2".
 */
public class LocalityUtils {

    /**
     * Zone to the replica type as written ("FULL", "F", ...), in locality order. A zone listed
     * twice keeps its last entry; a null or blank locality gives an empty map.
     */
    public static Map<String, String> buildReplicaTypeMap(String locality) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String entry : entries(locality)) {
            int at = entry.indexOf('@');
            if (at < 0) {
                continue;
            }
            String type = entry.substring(0, at).trim();
            int brace = type.indexOf('{');
            if (brace >= 0) {
                type = type.substring(0, brace).trim();
            }
            result.put(entry.substring(at + 1).trim(), type);
        }
        return result;
    }

    /**
     * Like buildReplicaTypeMap, with the types resolved; an unknown type maps to null.
     */
    public static Map<String, ReplicaType> buildZoneReplicaTypeMap(String locality) {
        Map<String, ReplicaType> result = new LinkedHashMap<>();
        buildReplicaTypeMap(locality).forEach((zone, type) -> result.put(zone, ReplicaType.fromValue(type)));
        return result;
    }

    /**
     * The locality without the entries of the given zone.
     */
    public static String scaleIn(String locality, String zoneName) {
        return Arrays.stream(entries(locality))
                .filter(entry -> {
                    int at = entry.indexOf('@');
                    return at < 0 || !entry.substring(at + 1).trim().equals(zoneName);
                })
                .map(String::trim)
                .collect(Collectors.joining(","));
    }

    private static String[] entries(String locality) {
        if (locality == null || locality.isBlank()) {
            return new String[0];
        }
        return locality.split(",");
    }
}
