/*
 * The exception message is the bundle text for the error code, formatted with the given arguments.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

/**
 * The operation is not implemented.
 */
public class NotImplementedException extends OcpException {

    public NotImplementedException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
