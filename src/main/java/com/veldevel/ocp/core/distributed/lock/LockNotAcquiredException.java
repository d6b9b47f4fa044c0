package com.veldevel.ocp.core.distributed.lock;

/**
 * The lock is held by another owner and was not freed within the wait.
 */
public class LockNotAcquiredException extends LockException {

    public LockNotAcquiredException(String message) {
        super(message);
    }
}
