package com.veldevel.ocp.core.i18n;

/**
 * An error identified by a message bundle key.
 */
public interface ErrorCode {

    /**
     * Message bundle key, e.g. "error.common.not.found".
     */
    String getKey();
}
