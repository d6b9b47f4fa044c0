/*
 * Immutable holder of two values with Lombok-generated getters, toString, and equals/hashCode
 * based on both values; either value may be null.
 */
package com.veldevel.ocp.common.lang;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Two values kept together.
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class Pair<L, R> {
    private final L left;
    private final R right;

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }
}
