package com.veldevel.ocp.core.constant.ob.cluster;

import lombok.Getter;

/**
 * Service that needs the JVM environment of a cluster. The description is the form kept in task
 * contexts and read back with fromValue.
 */
@Getter
public enum JvmEnvServiceType {
    MYSQL_PLUGIN("mysql_plugin"),
    UNKNOWN("unknown"),
    ;

    private final String description;

    JvmEnvServiceType(String description) {
        this.description = description;
    }

    /**
     * Matches the description, ignoring case. Null or an unmatched value gives UNKNOWN.
     */
    public static JvmEnvServiceType fromValue(String value) {
        for (JvmEnvServiceType type : values()) {
            if (type.description.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
