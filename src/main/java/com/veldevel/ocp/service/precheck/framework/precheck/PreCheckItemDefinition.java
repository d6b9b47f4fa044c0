/*
 * Immutable description of one pre-check item as registered: its key, rule supplier, dependency
 * keys, timeout default and the statuses to store for a passing or failing rule, built with the
 * generated builder.
 */
package com.veldevel.ocp.service.precheck.framework.precheck;

import com.veldevel.ocp.service.precheck.framework.common.CheckItem;
import com.veldevel.ocp.service.precheck.framework.common.RuleResult;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class PreCheckItemDefinition {
    private final String itemKey;
    private final Supplier<RuleResult> rule;
    /**
     * Keys may name items outside the batch being run; ordering ignores those, but a stored FAILED
     * status for any of them still skips this item.
     */
    @Builder.Default
    private final List<String> dependencies = Collections.emptyList();
    @Builder.Default
    private final boolean async = false;
    /**
     * 默认超时时间（秒）
     * 优先级：配置项 > 注册时传入的默认值
     */
    private final int defaultTimeoutSeconds;
    /**
     * 校验通过时的状态，默认 PASSED
     */
    @Builder.Default
    private final PreCheckStatus passStatus = PreCheckStatus.PASSED;
    /**
     * 校验未通过时的状态，默认 FAILED
     */
    @Builder.Default
    private final PreCheckStatus unpassStatus = PreCheckStatus.FAILED;

    /**
     * 转换为 CheckItem
     *
     * @return CheckItem
     */
    public CheckItem toCheckItem() {
        return CheckItem.builder().itemKey(itemKey).rule(rule).build();
    }
}
