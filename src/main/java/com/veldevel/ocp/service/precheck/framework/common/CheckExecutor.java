/*
 * Runs check rules one after another in the order they were added. A rule that throws ends the run
 * with CheckExecutionException. A failed result ends it with CheckFailedException, unless the item
 * was added with failFast false, in which case it is only logged as a warning.
 */
package com.veldevel.ocp.service.precheck.framework.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckExecutor {

    private final List<CheckItem> items = new ArrayList<>();

    public CheckExecutor() {
    }

    public CheckExecutor addItem(Supplier<RuleResult> rule) {
        // An item added without a key reports a null key in exceptions and log lines.
        return addItem(null, rule);
    }

    public CheckExecutor addItem(String itemKey, Supplier<RuleResult> rule) {
        // Leaves failFast at the builder default of true, so a failure here stops the run.
        items.add(CheckItem.builder().itemKey(itemKey).rule(rule).build());
        return this;
    }

    public CheckExecutor addItem(String itemKey, Supplier<RuleResult> rule, boolean failFast) {
        items.add(CheckItem.builder().itemKey(itemKey).rule(rule).failFast(failFast).build());
        return this;
    }

    public void runOrThrow() {
        for (CheckItem item : items) {
            RuleResult r;
            try {
                r = item.getRule().get();
            } catch (Exception e) {
                throw new CheckExecutionException(item.getItemKey(), e);
            }
            if (!r.isPassed()) {
                if (item.isFailFast()) {
                    throw new CheckFailedException(item.getItemKey(), r.getFailedCauses());
                } else {
                    log.warn("Check item failed but failFast=false, continuing. itemKey={}, causes={}",
                        item.getItemKey(), r.getFailedCauses());
                }
            }
        }
    }
}
