/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package com.veldevel.ocp.service.cmdb.exception;

@Deprecated(forRemoval = true)
public class CmdbClientClosedException extends RuntimeException {

    public CmdbClientClosedException(String message) {
        super(message);
    }
}
