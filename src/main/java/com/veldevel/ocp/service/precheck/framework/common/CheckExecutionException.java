/*
 * Wraps an exception thrown while a check's rule was evaluated, keeping the item's key, which may
 * be null.
 */
package com.veldevel.ocp.service.precheck.framework.common;

import lombok.Getter;

@Getter
public class CheckExecutionException extends RuntimeException {
    private final String itemKey;

    public CheckExecutionException(String itemKey, Exception cause) {
        super("Unexpected exception in check item: " + itemKey, cause);
        this.itemKey = itemKey;
    }
}
