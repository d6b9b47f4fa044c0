package com.veldevel.ocp.core.i18n;

import java.util.Arrays;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Resolves message bundle keys for the current request locale. A key without a message resolves
 * to the key itself.
 */
@Service
@RequiredArgsConstructor
public class I18nService {

    private final MessageSource messageSource;

    public String i18n(String key, Object... args) {
        return messageSource.getMessage(key, plainNumbers(args), key, LocaleContextHolder.getLocale());
    }

    public String getLocalizedMessage(ErrorCode errorCode, Object[] args) {
        return getLocalizedMessage(errorCode, args, LocaleContextHolder.getLocale());
    }

    public String getLocalizedMessage(ErrorCode errorCode, Object[] args, Locale locale) {
        return messageSource.getMessage(errorCode.getKey(), plainNumbers(args), errorCode.getKey(), locale);
    }

    /**
     * Whole numbers (ids, ports) are passed as text, so they show as plain digits, without the
     * grouping separator the message format would give them.
     */
    public static Object[] plainNumbers(Object[] args) {
        return args == null ? null : Arrays.stream(args)
                .map(arg -> arg instanceof Long || arg instanceof Integer ? arg.toString() : arg).toArray();
    }
}
