/*
 * Stores the list as JSON text through JsonUtils and reads it back into PreCheckFailedCause
 * objects.
 */
package com.veldevel.ocp.core.util.jpa;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Failed causes of a pre-check item as a JSON array.
 */
@Converter
public class PreCheckFailedCauseListConverter implements AttributeConverter<List<PreCheckFailedCause>, String> {

    @Override
    public String convertToDatabaseColumn(List<PreCheckFailedCause> causes) {
        // A null list stays a null column rather than "[]".
        return causes == null ? null : JsonUtils.unsafeToJson(causes);
    }

    @Override
    public List<PreCheckFailedCause> convertToEntityAttribute(String value) {
        // Blank text, as well as null, reads back as null, not an empty list.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return JsonUtils.fromJsonList(value, PreCheckFailedCause.class);
    }
}
