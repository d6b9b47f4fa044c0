/*
 * Signals that a check item's rule returned a failed result, carrying the item key and the causes
 * that rule reported.
 */
package com.veldevel.ocp.service.precheck.framework.common;

import java.util.List;

import lombok.Getter;

@Getter
public class CheckFailedException extends RuntimeException {
    private final String itemKey;
    private final List<FailedCause> failedCauses;

    public CheckFailedException(String itemKey, List<FailedCause> failedCauses) {
        super("Check failed: " + itemKey);
        this.itemKey = itemKey;
        this.failedCauses = failedCauses;
    }
}
