package com.veldevel.ocp.core.task.engine.util;

import java.util.List;
import java.util.function.Function;

/**
 * Splits work among the management servers by id. There is one server here, so it gets all.
 */
public final class ShardingHelper {

    private ShardingHelper() {
    }

    /**
     * The share of this server: with a single server, every item, in the given order.
     */
    public static <T> List<T> modByOcpServerId(List<T> items, Function<T, Long> idGetter) {
        return items;
    }
}
