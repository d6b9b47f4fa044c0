/*
 * A CMDB item query: the query itself plus its auth block.
 */
package com.veldevel.ocp.service.cmdb.model.request;

import lombok.Data;

@Data
@Deprecated(forRemoval = true)
public class ItemQueryRequest {
    private ItemQueryParam item;
    private AuthConfig auth;
}
