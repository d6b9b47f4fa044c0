package com.veldevel.ocp.core.i18n;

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
        return messageSource.getMessage(key, args, key, LocaleContextHolder.getLocale());
    }

    public String getLocalizedMessage(ErrorCode errorCode, Object[] args) {
        return getLocalizedMessage(errorCode, args, LocaleContextHolder.getLocale());
    }

    public String getLocalizedMessage(ErrorCode errorCode, Object[] args, Locale locale) {
        return messageSource.getMessage(errorCode.getKey(), args, errorCode.getKey(), locale);
    }
}
