/*
 * Maps the two bind-core operations to the lowercase strings that Jackson writes and reads, so
 * JSON carries "bind" or "unbind" instead of the constant names.
 */
package com.veldevel.ocp.service.bindcpucore.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum BindCoreOperationType {
    BIND("bind"),
    UNBIND("unbind");
    private final String value;

    BindCoreOperationType(String value) {
        this.value = value;
    }

    @Override
    @JsonValue
    public String toString() {
        return String.valueOf(value);
    }

    @JsonCreator
    public static BindCoreOperationType fromValue(String value) {
        for (BindCoreOperationType b : BindCoreOperationType.values()) {
            // Matching ignores case, so "BIND" also gives BIND; null or any other text falls
            // through to the exception.
            if (String.valueOf(b.value).equalsIgnoreCase(value)) {
                return b;
            }
        }
        throw new IllegalArgumentException("wrong bind core operation type: " + value);
    }
}
