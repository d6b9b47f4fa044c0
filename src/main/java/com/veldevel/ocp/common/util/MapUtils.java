package com.veldevel.ocp.common.util;

import com.fasterxml.jackson.databind.JavaType;
import com.veldevel.ocp.common.json.JsonUtils;
import java.util.HashMap;
import java.util.Map;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class MapUtils {

    private MapUtils() {}

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Parses a JSON object into a mutable map with keys and values of the given types, for example
     * {"1":"a"} with Long.class and String.class gives {1L="a"}. Returns null for null input or
     * when the text does not parse.
     */
    public static <K, V> Map<K, V> toMap(String json, Class<K> keyType, Class<V> valueType) {
        if (json == null) {
            return null;
        }
        try {
            JavaType type = JsonUtils.OBJECT_MAPPER.getTypeFactory()
                    .constructMapType(HashMap.class, keyType, valueType);
            return JsonUtils.OBJECT_MAPPER.readValue(json, type);
        } catch (Exception e) {
            log.warn("Failed to parse json to map: {}", e.getMessage());
            return null;
        }
    }
}
