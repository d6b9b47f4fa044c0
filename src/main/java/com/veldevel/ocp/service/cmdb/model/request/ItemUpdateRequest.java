/*
 * A CMDB item update: payload of type T, auth and operator.
 */
package com.veldevel.ocp.service.cmdb.model.request;

import lombok.Data;

@Data
@Deprecated(forRemoval = true)
public class ItemUpdateRequest<T> {
    private T item;
    private AuthConfig auth;
    private Operator operator;
}
