/*
 * Pairs an optional key with a rule supplier, and failFast is true unless the builder sets it.
 */
package com.veldevel.ocp.service.precheck.framework.common;

import java.util.function.Supplier;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class CheckItem {
    private final String itemKey;
    private final Supplier<RuleResult> rule;
    @Builder.Default
    private final boolean failFast = true;
}
