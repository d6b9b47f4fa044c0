package com.veldevel.ocp.service.cmdb.exception;

/**
 * A CMDB call failed: the request could not be sent or read, or the CMDB reported an error.
 */
@Deprecated(forRemoval = true)
public class CmdbApiException extends RuntimeException {

    public CmdbApiException(String message) {
        super(message);
    }

    public CmdbApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
