package com.veldevel.ocp.common.lang.pattern;

import java.util.function.Function;

public final class Standard {

    private Standard() {}

    /**
     * Applies the mapper to a non-null value; null gives null.
     */
    public static <T, R> R nullable(T value, Function<? super T, ? extends R> mapper) {
        return value == null ? null : mapper.apply(value);
    }
}
