/*
 * Names the two kinds of server process whose cores can be bound, OB and OB_PROXY, with the same
 * strings used as JSON values and in lookups by target type.
 */
package com.veldevel.ocp.service.bindcpucore.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum BindCoreTargetType {
    OB("OB"),
    OB_PROXY("OB_PROXY");
    private final String value;

    BindCoreTargetType(String value) {
        this.value = value;
    }

    @Override
    @JsonValue
    public String toString() {
        return String.valueOf(value);
    }

    @JsonCreator
    public static BindCoreTargetType fromValue(String value) {
        for (BindCoreTargetType b : BindCoreTargetType.values()) {
            if (String.valueOf(b.value).equalsIgnoreCase(value)) {
                // Case is ignored, so "ob_proxy" gives OB_PROXY; null or unknown text throws.
                return b;
            }
        }
        throw new IllegalArgumentException("wrong bind core target type: " + value);
    }
}
