/*
 * Static helpers for pre-check runs: one builds the configuration key that holds an item's timeout
 * override, and one generates a check id by MD5-hashing the scenario, the current user, the time
 * and a random UUID.
 */
package com.veldevel.ocp.service.precheck.common;

import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.service.precheck.model.PreCheckScenario;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * PreCheck 公共工具类
 */
public class PreCheckCommonHelper {

    /**
     * 检查项超时配置的属性 key 前缀
     */
    private static final String PRECHECK_TIMEOUT_PROPERTY_KEY_PREFIX = "ocp.precheck.timeout.";

    /**
     * 构建预检查超时配置的属性 key
     * 格式：ocp.precheck.timeout.<item_key_lowercase>
     * 例如：ocp.precheck.timeout.host_disk_usage_check
     *
     * @param itemKey 检查项的 key
     * @return 属性 key
     */
    public static String buildTimeoutPropertyKey(String itemKey) {
        // A blank key yields null rather than the bare prefix.
        if (StringUtils.isBlank(itemKey)) {
            return null;
        }
        return PRECHECK_TIMEOUT_PROPERTY_KEY_PREFIX + itemKey.toLowerCase();
    }

    /**
     * 生成检查记录唯一标识
     *
     * @param scenario 预检查场景
     * @return checkId
     */
    public static String generateCheckId(PreCheckScenario scenario) {
        Long ocpUserId = Beans.authenticationFacade().currentUserId();

        long timestamp = System.currentTimeMillis();
        String randomStr = UUID.randomUUID().toString().replace("-", "");
        // The random UUID makes ids differ even for the same user, scenario and millisecond; a
        // null user id is concatenated as the text null.
        String input = scenario.toString() + ocpUserId + timestamp + randomStr;

        return HashUtils.md5(input);
    }

}
