package com.veldevel.ocp.core.task.common;

import java.util.Arrays;

/**
 * The level a task operates at, as given under {@link ContextKey#OPERATION_SCOPE}.
 */
public enum OperationScope {
    CLUSTER,
    TENANT,
    HOST;

    /**
     * The scope of the given name (any case), or null for null or an unknown name.
     */
    public static OperationScope fromValue(String value) {
        return Arrays.stream(values()).filter(s -> s.name().equalsIgnoreCase(value)).findFirst().orElse(null);
    }
}
