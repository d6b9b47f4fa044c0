package com.veldevel.ocp.service.cmdb.model;

import java.util.Arrays;

import lombok.Getter;

/**
 * The state of a server in the CMDB, by its value there.
 */
@Getter
@Deprecated(forRemoval = true)
public enum ServerState {
    READY("ready"),
    WORKING_ONLINE("working_online"),
    WORKING_OFFLINE("working_offline"),
    BUFFER("buffer");

    private final String value;

    ServerState(String value) {
        this.value = value;
    }

    /**
     * Null for a value that is no known state.
     */
    public static ServerState fromValue(String value) {
        return Arrays.stream(values()).filter(s -> s.value.equals(value)).findFirst().orElse(null);
    }
}
