package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.ForbiddenException;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Checks that throw an error-coded exception when their expression is false, and factories for
 * such exceptions. require and newException/throwException without a type use the base
 * OcpException; the other checks use the exception type they are named after.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {}

    public static void require(boolean expression, ErrorCode errorCode, Object... args) {
        if (!expression) {
            throw new OcpException(errorCode, args);
        }
    }

    public static void illegalArgs(boolean expression, ErrorCode errorCode, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(errorCode, args);
        }
    }

    /**
     * COMMON_ILLEGAL_ARGUMENT with the argument name or description as its message argument.
     */
    public static void illegalArgs(boolean expression, String argument) {
        illegalArgs(expression, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, argument);
    }

    public static void unExpected(boolean expression, ErrorCode errorCode, Object... args) {
        if (!expression) {
            throw new UnexpectedException(errorCode, args);
        }
    }

    /**
     * COMMON_UNEXPECTED with the message, then any details, as message arguments.
     */
    public static void unExpected(boolean expression, String message, Object... details) {
        unExpected(expression, ErrorCodes.COMMON_UNEXPECTED, ArrayUtils.addFirst(details, message));
    }

    public static void notFound(boolean expression, ErrorCode errorCode, Object... args) {
        if (!expression) {
            throw new NotFoundException(errorCode, args);
        }
    }

    /**
     * COMMON_NOT_FOUND with the resource type, then the identifying values, as message arguments.
     */
    public static void notFound(boolean expression, String resourceType, Object... ids) {
        notFound(expression, ErrorCodes.COMMON_NOT_FOUND, ArrayUtils.addFirst(ids, resourceType));
    }

    public static void forbidden(boolean expression, ErrorCode errorCode, Object... args) {
        if (!expression) {
            throw new ForbiddenException(errorCode, args);
        }
    }

    public static OcpException newException(ErrorCode errorCode, Object... args) {
        return new OcpException(errorCode, args);
    }

    /**
     * The type must have the (ErrorCode, Object...) constructor that every OcpException subclass
     * has.
     */
    public static <T extends OcpException> T newException(Class<T> type, ErrorCode errorCode, Object... args) {
        try {
            return type.getConstructor(ErrorCode.class, Object[].class).newInstance(errorCode, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    public static void throwException(ErrorCode errorCode, Object... args) {
        throw newException(errorCode, args);
    }

    public static void throwException(Class<? extends OcpException> type, ErrorCode errorCode, Object... args) {
        throw newException(type, errorCode, args);
    }
}
