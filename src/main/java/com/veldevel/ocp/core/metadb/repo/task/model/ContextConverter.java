/*
 * JPA attribute converter that stores a task context as JSON text and reads it back, passing null
 * through unchanged in both directions.
 */
package com.veldevel.ocp.core.metadb.repo.task.model;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Stores a task context as JSON text.
 */
@Converter
public class ContextConverter implements AttributeConverter<Context, String> {

    @Override
    public String convertToDatabaseColumn(Context context) {
        // A null context stays a NULL column rather than the JSON literal null.
        return context == null ? null : JsonUtils.unsafeToJson(context);
    }

    @Override
    public Context convertToEntityAttribute(String json) {
        return json == null ? null : JsonUtils.readValue(json, Context.class);
    }
}
