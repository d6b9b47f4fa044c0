package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.util.List;
import lombok.extern.slf4j.Slf4j;

/**
 * JSON helpers on Jackson.
 * <ul>
 * <li>toJsonString / toJson write {@link MaskField} values as "******" (logs, audit records);
 * unsafeToJson keeps them, for copies that must still hold the secret. All three return null
 * when the value cannot be written.</li>
 * <li>fromJson and fromJsonList return null when the text is null or does not parse; readValue
 * and fromJsonToType throw UncheckedIOException instead.</li>
 * </ul>
 */
@Slf4j
public final class JsonUtils {

    /**
     * The plain mapper, without masking.
     */
    public static final ObjectMapper OBJECT_MAPPER = JacksonFactory.jsonMapper();

    private static final ObjectMapper MASKING_MAPPER = JacksonFactory.maskingJsonMapper();

    private JsonUtils() {}

    public static String toJsonString(Object value) {
        return write(MASKING_MAPPER, value);
    }

    public static String toJson(Object value) {
        return toJsonString(value);
    }

    /**
     * Writes {@link MaskField} values in clear text.
     */
    public static String unsafeToJson(Object value) {
        return write(OBJECT_MAPPER, value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (Exception e) {
            log.warn("Failed to parse json to {}: {}", type.getName(), e.getMessage());
            return null;
        }
    }

    public static <T> List<T> fromJsonList(String json, Class<T> elementType) {
        if (json == null) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(json,
                    OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, elementType));
        } catch (Exception e) {
            log.warn("Failed to parse json to list of {}: {}", elementType.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Reads into any type, e.g. a Class or the Type of a TypeReference/TypeToken; null for null.
     */
    public static <T> T fromJsonToType(String json, Type type) {
        if (json == null) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(json, OBJECT_MAPPER.getTypeFactory().constructType(type));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T readValue(String json, Class<T> type) {
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T readValue(JsonNode node, Class<T> type) {
        try {
            return OBJECT_MAPPER.treeToValue(node, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String write(ObjectMapper mapper, Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (Exception e) {
            log.warn("Failed to write {} as json: {}", value.getClass().getName(), e.getMessage());
            return null;
        }
    }
}
