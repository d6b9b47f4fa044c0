/*
 * An unchecked failure of a distributed lock operation, with or without the cause.
 */
package com.veldevel.ocp.core.distributed.lock;

public class LockException extends RuntimeException {

    public LockException(String message) {
        super(message);
    }

    public LockException(String message, Throwable cause) {
        super(message, cause);
    }
}
