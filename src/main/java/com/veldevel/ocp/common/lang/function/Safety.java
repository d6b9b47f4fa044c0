package com.veldevel.ocp.common.lang.function;

import java.util.Optional;
import java.util.function.Supplier;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class Safety {

    private Safety() {}

    /**
     * Runs the supplier; an exception is logged and gives an empty Optional, as does a null
     * result.
     */
    public static <T> Optional<T> safeExecute(Supplier<T> supplier) {
        try {
            return Optional.ofNullable(supplier.get());
        } catch (Exception e) {
            log.warn("Safe execute failed, reason:{}", e.getMessage(), e);
            return Optional.empty();
        }
    }
}
