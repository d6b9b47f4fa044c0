package com.veldevel.ocp.core.rpc;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The reply of one instance to a dispatched call; result is set on success, errorMessage otherwise.
 */
@Data
@AllArgsConstructor
public class NodeCallResult<T> {
    private String serverId;
    private boolean success;
    private T result;
    private String errorMessage;
}
