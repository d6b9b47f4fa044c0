/*
 * Generic CMDB reply: a success flag, an error code and message, and a payload of type T.
 */
package com.veldevel.ocp.service.cmdb.model;

import lombok.Data;

@Data
@Deprecated(forRemoval = true)
public class CmdbResponse<T> {
    private boolean success;
    private String errorCode;
    private String errorMessage;
    private T value;
}
