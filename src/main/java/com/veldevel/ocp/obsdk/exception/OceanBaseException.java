package com.veldevel.ocp.obsdk.exception;

import lombok.Getter;

/**
 * An error the cluster answered with: its error code and its message.
 */
@Getter
public class OceanBaseException extends RuntimeException {

    private final int errorCode;
    private final String debugMessage;

    public OceanBaseException(int errorCode, String debugMessage) {
        super("[" + errorCode + "] " + debugMessage);
        this.errorCode = errorCode;
        this.debugMessage = debugMessage;
    }
}
