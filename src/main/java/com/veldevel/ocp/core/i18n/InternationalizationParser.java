package com.veldevel.ocp.core.i18n;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Picks the text for the current locale out of a per-language JSON object stored with metadata,
 * e.g. {"zh-CN": "...", "en-US": "..."}. Language keys may use '-' or '_'.
 */
@Slf4j
public final class InternationalizationParser {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, String>> I18N_MAP_TYPE = new TypeReference<>() {};

    private InternationalizationParser() {}

    /**
     * Returns the entry matching the current locale exactly, else the first entry of the same
     * language, else null. Blank or malformed JSON gives null; fieldName only names the field in
     * the warning.
     */
    public static String parseI18nJson(String i18nJson, String fieldName) {
        if (StringUtils.isBlank(i18nJson)) {
            return null;
        }
        Map<String, String> texts;
        try {
            texts = OBJECT_MAPPER.readValue(i18nJson, I18N_MAP_TYPE);
        } catch (JsonProcessingException e) {
            log.warn("Invalid i18n json of field {}: {}, {}", fieldName, i18nJson, e.getOriginalMessage());
            return null;
        }
        Locale locale = LocaleContextHolder.getLocale();
        String sameLanguage = null;
        for (Map.Entry<String, String> entry : texts.entrySet()) {
            Locale entryLocale = Locale.forLanguageTag(entry.getKey().replace('_', '-'));
            if (entryLocale.equals(locale)) {
                return entry.getValue();
            }
            if (sameLanguage == null && entryLocale.getLanguage().equals(locale.getLanguage())) {
                sameLanguage = entry.getValue();
            }
        }
        return sameLanguage;
    }
}
