package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;

/**
 * Something failed that should not have: a process, a remote call, an external system.
 */
public class UnexpectedException extends OcpException {

    public UnexpectedException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public UnexpectedException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

    /**
     * Wraps any throwable as COMMON_UNEXPECTED with its message.
     */
    public UnexpectedException(Throwable cause) {
        super(cause, ErrorCodes.COMMON_UNEXPECTED, cause.getMessage());
    }
}
