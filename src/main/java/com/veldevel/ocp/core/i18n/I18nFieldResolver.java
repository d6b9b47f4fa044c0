package com.veldevel.ocp.core.i18n;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Resolves the i18n key stored in a metadata field (a title, a description) for a given locale.
 * A key without a message resolves to the key itself; a null key to null.
 */
@Component
@RequiredArgsConstructor
public class I18nFieldResolver {

    private final MessageSource messageSource;

    public String resolve(String key, Locale locale) {
        return messageSource.getMessage(key, null, key, locale);
    }
}
