package com.veldevel.ocp.common.util;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class ListUtils {

    private ListUtils() {}

    /**
     * Cuts the list into consecutive slices of at most size elements, for example [1,2,3] with
     * size 2 gives [[1,2],[3]]. The slices are copies.
     */
    public static <T> List<List<T>> slice(List<T> list, int size) {
        return Lists.partition(list, size).stream()
                .map(ArrayList::new)
                .collect(Collectors.toList());
    }
}
