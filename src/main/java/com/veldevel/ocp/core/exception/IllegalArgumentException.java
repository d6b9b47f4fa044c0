package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

/**
 * An argument or request parameter is not valid.
 */
public class IllegalArgumentException extends OcpException {

    public IllegalArgumentException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
