/*
 * Maps the two bind-core request kinds to the strings "CREATE" and "UPDATE", which Jackson uses
 * both when writing and when reading these values.
 */
package com.veldevel.ocp.service.bindcpucore.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum BindCoreRequestType {
    OPERATE_CREATE("CREATE"),
    OPERATE_UPDATE("UPDATE");
    private final String value;

    BindCoreRequestType(String value) {
        this.value = value;
    }

    @Override
    @JsonValue
    public String toString() {
        return String.valueOf(value);
    }

    @JsonCreator
    public static BindCoreRequestType fromValue(String value) {
        for (BindCoreRequestType b : BindCoreRequestType.values()) {
            // Matching ignores case, so "create" gives OPERATE_CREATE; null or unknown text ends
            // in the exception.
            if (String.valueOf(b.value).equalsIgnoreCase(value)) {
                return b;
            }
        }
        throw new IllegalArgumentException("wrong bind core request type: " + value);
    }
}
