package com.veldevel.ocp.core.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public final class PageableUtils {

    private PageableUtils() {
    }

    /**
     * Cuts the requested page out of a list that holds every item, already in order. The total
     * is the list size; a page past the end is empty, and unpaged returns the whole list.
     */
    public static <T> Page<T> buildPage(List<T> all, Pageable pageable) {
        if (pageable.isUnpaged()) {
            return new PageImpl<>(all, pageable, all.size());
        }
        int from = (int) Math.min(pageable.getOffset(), all.size());
        int to = Math.min(from + pageable.getPageSize(), all.size());
        return new PageImpl<>(new ArrayList<>(all.subList(from, to)), pageable, all.size());
    }
}
