/*
 * Deprecated generic page of CMDB results: a total count, a hasMore flag and this page's item
 * list.
 */
package com.veldevel.ocp.service.cmdb.model.response;

import java.util.List;

import lombok.Data;

@Data
@Deprecated(forRemoval = true)
public class ItemPaginatedData<T> {
    private int totalCount;
    private boolean hasMore;
    private List<T> itemList;
}
