/*
 * Defines what every pre-check item supplies: a key, the keys it depends on, a sync or async flag,
 * the status it reports on failure, and an execute method that works on a context. The default
 * getTimeoutSeconds reads a per-item timeout from a property whose key is built from the item key.
 * It falls back to the item's own default whenever that lookup gives nothing usable.
 */
package com.veldevel.ocp.service.precheck.model;

import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckCommonHelper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 预检查项接口。
 */
public interface PreCheckItem {

    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * logger.
     */
    Logger log = LoggerFactory.getLogger(PreCheckItem.class);

    /**
     * 预检查项唯一标识
     */
    String getItemKey();

    /**
     * 依赖的前置检查项 key 列表（未配置或空表示无前置依赖）
     */
    List<String> getDependencies();

    /**
     * 默认超时时间（秒）
     */
    int getDefaultTimeoutSeconds();

    /**
     * 获取配置的超时时间（秒）
     * 如果未配置或配置值不是正数，返回默认超时时间
     *
     * @return 配置的超时时间（秒），如果未配置则返回默认超时时间
     */

    default int getTimeoutSeconds() {
        // Any exception in the lookup, such as a missing bean or a non-numeric value, is caught
        // below and ends in the default timeout.
        try {
            PropertyService propertyService = BeanUtils.getBean(PropertyService.class);
            String itemKey = getItemKey();
            if (itemKey == null || itemKey.trim().isEmpty()) {
                log.warn("ItemKey is null or empty for precheck item {}, using default timeout",
                        this.getClass().getName());
                return getDefaultTimeoutSeconds();
            }
            // A null property key gets the default without a warning, unlike the blank item key
            // above.
            String propertyKey = PreCheckCommonHelper.buildTimeoutPropertyKey(itemKey);
            if (propertyKey == null) {
                return getDefaultTimeoutSeconds();
            }
            String timeoutValue = propertyService.getProperty(propertyKey);
            if (timeoutValue != null && !timeoutValue.trim().isEmpty()) {
                // Example: "30" or " 30 " gives 30. "0" or "-5" falls through to the warning and
                // then the default. "abc" throws NumberFormatException, which the catch turns into
                // the default.
                int configuredTimeout = Integer.parseInt(timeoutValue.trim());
                if (configuredTimeout > 0) {
                    return configuredTimeout;
                } else {
                    log.warn("Configured timeout for precheck item {} (itemKey: {}) is not positive: {}, "
                                    + "using default timeout",
                            this.getClass().getName(), itemKey, configuredTimeout);
                }
            }
        } catch (Exception e) {
            // The local itemKey is out of scope in the catch, so the key is read again for the
            // log.
            log.warn("Failed to get configured timeout for precheck item {} (itemKey: {}), using default timeout.",
                    this.getClass().getName(), getItemKey(), e);
        }
        return getDefaultTimeoutSeconds();
    }

    /**
     * 是否为异步预检查项
     */
    boolean isAsync();

    /**
     * 未通过时的状态
     */
    PreCheckStatus getUnpassStatus();

    /**
     * 执行预检查
     *
     * @param ctx 预检查上下文
     * @return 预检查结果
     */
    PreCheckExecuteResult execute(PreCheckContext ctx);
}
