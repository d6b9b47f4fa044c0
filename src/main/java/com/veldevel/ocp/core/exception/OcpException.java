package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.I18nService;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.Getter;

/**
 * Base runtime exception carrying an error code and the arguments of its message. The exception
 * message is the default (English) bundle text; localized text comes from I18nService.
 */
@Getter
public class OcpException extends RuntimeException {

    private static final String BUNDLE_BASENAME = "messages";

    private final ErrorCode errorCode;
    private final Object[] args;

    public OcpException(ErrorCode errorCode, Object... args) {
        super(defaultMessage(errorCode, args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public OcpException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(defaultMessage(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    private static String defaultMessage(ErrorCode errorCode, Object[] args) {
        try {
            String pattern = ResourceBundle.getBundle(BUNDLE_BASENAME, Locale.ROOT).getString(errorCode.getKey());
            return MessageFormat.format(pattern, I18nService.plainNumbers(args));
        } catch (MissingResourceException e) {
            return errorCode.getKey();
        }
    }
}
