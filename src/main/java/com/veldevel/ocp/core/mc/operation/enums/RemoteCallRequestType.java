package com.veldevel.ocp.core.mc.operation.enums;

/**
 * What a remote call asks of its executor.
 */
public enum RemoteCallRequestType {
    EXECUTE
}
