package com.veldevel.ocp.executor.internal.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * JSON helpers of the executor side. The unsafe methods throw on failure and write
 * {@link com.veldevel.ocp.common.json.MaskField} values in clear text; the others return null
 * on failure, as in {@link com.veldevel.ocp.common.json.JsonUtils}.
 */
public final class JsonUtils {

    private JsonUtils() {}

    public static String unsafeToJsonString(Object value) {
        try {
            return com.veldevel.ocp.common.json.JsonUtils.OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T unsafeFromJson(String json, Class<T> type) {
        return com.veldevel.ocp.common.json.JsonUtils.readValue(json, type);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return com.veldevel.ocp.common.json.JsonUtils.fromJson(json, type);
    }

    public static <T> List<T> fromJsonList(String json, Class<T> elementType) {
        return com.veldevel.ocp.common.json.JsonUtils.fromJsonList(json, elementType);
    }
}
