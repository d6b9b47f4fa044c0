package com.veldevel.ocp.service.cmdb.model.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Items of one type whose field holds one of the values, one page of them.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Deprecated(forRemoval = true)
public class ItemQueryParam {
    private String itemType;
    private String field;
    private List<String> values;
    private int page;
    private int pageSize;
}
