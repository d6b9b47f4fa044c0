/*
 * Checks that the ExceptionUtils helpers throw only when their condition is false. Each helper
 * throws its own exception type, carrying the error code, the arguments as given and a message
 * filled from the message bundle. newException builds an instance of the requested class, and
 * throwException throws such an instance.
 */
package com.veldevel.ocp.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

class ExceptionUtilsTest {

    @Test
    void checksThrowTheirTypeWithCodeArgumentsAndBundleMessage() {
        // A true condition must not throw, whatever the code and argument.
        assertDoesNotThrow(() -> ExceptionUtils.require(true, ErrorCodes.COMMON_UNEXPECTED, "x"));

        // Caught as the base OcpException; the code and args come straight from the call, and the
        // expected text shows the bundle entry taking "name" as its argument.
        OcpException required = assertThrows(OcpException.class,
                () -> ExceptionUtils.require(false, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "name"));
        assertEquals(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, required.getErrorCode());
        assertArrayEquals(new Object[] {"name"}, required.getArgs());
        assertEquals("Illegal argument: name", required.getMessage());

        IllegalArgumentException illegal = assertThrows(IllegalArgumentException.class,
                () -> ExceptionUtils.illegalArgs(false, "clusterId"));
        assertEquals(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, illegal.getErrorCode());

        NotFoundException notFound = assertThrows(NotFoundException.class,
                () -> ExceptionUtils.notFound(false, "host", 7L));
        // Both arguments keep their order, and the message joins them with a space: "host" and 7L
        // give "Resource not found: host 7".
        assertArrayEquals(new Object[] {"host", 7L}, notFound.getArgs());
        assertEquals("Resource not found: host 7", notFound.getMessage());

        UnexpectedException unexpected = assertThrows(UnexpectedException.class,
                () -> ExceptionUtils.unExpected(false, "boom"));
        assertEquals(ErrorCodes.COMMON_UNEXPECTED, unexpected.getErrorCode());
    }

    @Test
    void newExceptionBuildsTheRequestedType() {
        // newException only builds the exception and returns it; throwException below throws the
        // same kind.
        NotFoundException e = ExceptionUtils.newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND,
                "task", 1L);
        assertEquals(ErrorCodes.COMMON_NOT_FOUND, e.getErrorCode());
        assertThrows(NotFoundException.class,
                () -> ExceptionUtils.throwException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, "task", 1L));
    }
}
