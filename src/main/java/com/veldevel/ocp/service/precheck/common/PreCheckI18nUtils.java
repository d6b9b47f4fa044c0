/*
 * Fills localized text into pre-check results through static methods. The Spring bean stores
 * itself in a static field after injection so that static callers can reach its I18nService; until
 * then the methods fall back, returning the raw key or leaving causes untouched.
 * setLocalizedResult changes the result in place, setting the item name and translating each
 * failed cause's cause and suggestion from their i18n keys and arguments.
 */
package com.veldevel.ocp.service.precheck.common;

import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 预检查国际化工具类
 * 用于获取检查项名称和失败原因的国际化信息
 */
@Slf4j
@Component
public class PreCheckI18nUtils {
    // 为了静态引用，这里将用static属性
    private static PreCheckI18nUtils instance;

    @Autowired
    private I18nService i18nService;

    @PostConstruct
    public void init() {
        // Publishes this injected bean to the static methods; calls made before this runs see a
        // null instance.
        instance = this;
    }

    public static void setLocalizedResult(PreCheckExecuteResult result) {
        if (result == null) {
            return;
        }

        // 设置国际化后的检查项名称
        if (StringUtils.isNotEmpty(result.getItemKey())) {
            result.setItemName(getLocalizedItemName(result.getItemKey()));
        }

        // 设置国际化后的失败原因
        if (CollectionUtils.isNotEmpty(result.getFailedCauseList())) {
            // Each cause object is updated in place; the list itself is not replaced.
            result.getFailedCauseList().forEach(PreCheckI18nUtils::getLocalizedFailedCause);
        }
    }

    /**
     * 获取国际化后的检查项名称
     *
     * @param itemKey 检查项key
     * @return 国际化后的检查项名称
     */
    public static String getLocalizedItemName(String itemKey) {
        if (StringUtils.isEmpty(itemKey) || instance == null) {
            log.warn("itemKey is empty or PreCheckI18nUtils instance is not initialized, failed to get localized itemName");
            return itemKey;
        }

        // Example: item key FOO_BAR yields the message key precheck.item.name.foo_bar; a lookup
        // that throws returns the raw key.
        String i18nKey = "precheck.item.name." + itemKey.toLowerCase();
        try {
            return instance.i18nService.i18n(i18nKey);
        } catch (Exception e) {
            log.warn("Failed to get localized item name for itemKey: {}, using default", itemKey, e);
            return itemKey;
        }
    }

    /**
     * 获取国际化后的失败原因
     *
     * @param failedCause 失败原因对象
     */
    public static void getLocalizedFailedCause(PreCheckFailedCause failedCause) {
        if (failedCause == null || instance == null) {
            return;
        }

        // 获取国际化的cause
        if (StringUtils.isEmpty(failedCause.getCause()) && StringUtils.isNotEmpty(failedCause.getCauseI18nKey())) {
            // Text that is already present is kept, so repeated calls do not translate again.
            try {
                String localizedCause = instance.i18nService.i18n(failedCause.getCauseI18nKey(), failedCause.getCauseI18nArgs());
                failedCause.setCause(localizedCause);
                if (StringUtils.isNotEmpty(localizedCause)) {
                    // Key and arguments are cleared only after a non-empty translation, so an
                    // empty result keeps them for a later attempt.
                    failedCause.setCauseI18nKey(null);
                    failedCause.setCauseI18nArgs(null);
                }
            } catch (Exception e) {
                log.warn("Failed to localize cause for i18nKey: {}", failedCause.getCauseI18nKey(), e);
            }
        }

        // 获取国际化的suggestion
        if (StringUtils.isEmpty(failedCause.getSuggestion()) && StringUtils.isNotEmpty(failedCause.getSuggestionI18nKey())) {
            try {
                String localizedSuggestion = instance.i18nService.i18n(failedCause.getSuggestionI18nKey(),
                        failedCause.getSuggestionI18nArgs());
                failedCause.setSuggestion(localizedSuggestion);
                // Same rule as for the cause: an empty suggestion keeps its key and arguments.
                if (StringUtils.isNotEmpty(localizedSuggestion)) {
                    failedCause.setSuggestionI18nKey(null);
                    failedCause.setSuggestionI18nArgs(null);
                }
            } catch (Exception e) {
                log.warn("Failed to localize suggestion for i18nKey: {}", failedCause.getSuggestionI18nKey(), e);
            }
        }
    }

}
