/*
 * Pairs each server bind state with a JSON string and with the operation name that reaches it. ON
 * carries "bind" and OFF carries "unbind", the same strings BindCoreOperationType produces.
 */
package com.veldevel.ocp.service.bindcpucore.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum BindCoreServerState {
    ON("ON", "bind"),
    OFF("OFF", "unbind");
    private final String value;
    /**
     * Lowercase operation name, separate from the uppercase JSON value.
     */
    private final String bindOperation;

    BindCoreServerState(String value, String bindOperation) {
        this.value = value;
        this.bindOperation = bindOperation;
    }

    public String getBindOperation() {
        return bindOperation;
    }

    @Override
    @JsonValue
    public String toString() {
        return String.valueOf(value);
    }

    @JsonCreator
    public static BindCoreServerState fromValue(String value) {
        // Only the JSON value is compared, case-insensitively; "bind" matches neither state and
        // throws.
        for (BindCoreServerState b : BindCoreServerState.values()) {
            if (String.valueOf(b.value).equalsIgnoreCase(value)) {
                return b;
            }
        }
        throw new IllegalArgumentException("wrong bind core server state: " + value);
    }
}
