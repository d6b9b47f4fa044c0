package com.veldevel.ocp.common.lang.pattern;

import java.util.function.Supplier;

/**
 * A value computed on the first get() and kept from then on. If the supplier throws, nothing is
 * kept and the next get() tries again.
 */
public final class Lazy<T> {

    private final Supplier<T> supplier;
    private volatile boolean computed;
    private T value;

    private Lazy(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>(supplier);
    }

    public T get() {
        if (!computed) {
            synchronized (this) {
                if (!computed) {
                    value = supplier.get();
                    computed = true;
                }
            }
        }
        return value;
    }
}
