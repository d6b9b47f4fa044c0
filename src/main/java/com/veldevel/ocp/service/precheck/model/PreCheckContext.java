package com.veldevel.ocp.service.precheck.model;

import java.util.concurrent.ConcurrentHashMap;

/**
 * What the items of one pre-check run read: the request ("context"), the scenario name
 * ("scenario") and the object it is about ("clusterId"). Items may run at once, so the map is
 * concurrent; a null value removes the key.
 */
public class PreCheckContext {
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
