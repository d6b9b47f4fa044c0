/*
 * Holds the outcome of one rule: whether it passed, and the causes reported when it did not.
 */
package com.veldevel.ocp.service.precheck.framework.common;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

@Getter
public class RuleResult {

    private final boolean passed;
    private final List<FailedCause> failedCauses;

    private RuleResult(boolean passed, List<FailedCause> failedCauses) {
        this.passed = passed;
        // A null list is stored as an empty list, so getFailedCauses never returns null.
        this.failedCauses = failedCauses == null ? Collections.emptyList() : failedCauses;
    }

    public static RuleResult passed() {
        return new RuleResult(true, Collections.emptyList());
    }

    public static RuleResult failed(List<FailedCause> failedCauses) {
        return new RuleResult(false, failedCauses);
    }

    public static RuleResult failed(FailedCause cause) {
        // List.of throws NullPointerException for a null cause and returns an unmodifiable list.
        return new RuleResult(false, List.of(cause));
    }
}
