package com.veldevel.ocp.obsdk.exception;

/**
 * No connection could be opened with the given properties.
 */
public class ConnectorInitFailedException extends RuntimeException {

    public ConnectorInitFailedException(String message) {
        super(message);
    }
}
