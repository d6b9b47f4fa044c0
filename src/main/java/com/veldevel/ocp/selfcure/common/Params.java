package com.veldevel.ocp.selfcure.common;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * Named string parameters of a self-cure or diagnosis run.
 */
@Getter
public class Params {

    private final Map<String, String> values;

    public Params(Map<String, String> values) {
        this.values = new LinkedHashMap<>(values);
    }

    /**
     * From alternating names and values.
     */
    public Params(String... namesAndValues) {
        this.values = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
    }
}
