/*
 * Describes one reason a check failed: an error code with message arguments, and an optional
 * suggestion key with its own arguments. Each static factory fills a different subset of the
 * builder fields, and any field it leaves unset stays null.
 */
package com.veldevel.ocp.service.precheck.framework.common;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class FailedCause {
    private final ErrorCode errorCode;
    private final Object[] errorArgs;

    private final String suggestionI18nKey;
    private final Object[] suggestionArgs;

    public static FailedCause of(ErrorCode errorCode, Object... args) {
        return FailedCause.builder()
            .errorCode(errorCode)
            .errorArgs(args)
            .build();
    }

    /**
     * Unlike of, sets the suggestion key to an empty string instead of leaving it null.
     */
    public static FailedCause withoutSuggestion(ErrorCode errorCode, Object... args) {
        return FailedCause.builder()
            .errorCode(errorCode)
            .errorArgs(args)
            .suggestionI18nKey("")
            .build();
    }

    public static FailedCause withSuggestion(ErrorCode errorCode,
            Object[] args,
            String suggestionKey,
            Object[] suggestionArgs) {
        return FailedCause.builder()
            .errorCode(errorCode)
            .errorArgs(args)
            .suggestionI18nKey(suggestionKey)
            .suggestionArgs(suggestionArgs)
            .build();
    }

    /**
     * Sets no error code, so errorCode stays null.
     */
    public static FailedCause suggestionOnly(String suggestionKey, Object... suggestionArgs) {
        return FailedCause.builder().suggestionI18nKey(suggestionKey).suggestionArgs(suggestionArgs).build();
    }

    /**
     * An OcpException that has an error code keeps its own code and arguments. Any other
     * exception, including an OcpException with no code, becomes COMMON_UNEXPECTED.
     */
    public static FailedCause unexpected(Exception e) {
        if (e instanceof OcpException && ((OcpException) e).getErrorCode() != null) {
            OcpException ocpEx = (OcpException) e;
            return of(ocpEx.getErrorCode(), ocpEx.getArgs());
        }
        // With no message, a bare NullPointerException yields the argument "NullPointerException".
        String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        return withoutSuggestion(ErrorCodes.COMMON_UNEXPECTED, msg);
    }
}
