/*
 * Two loading orders are read from a config string, and fromValue returns null for null or unknown
 * input, so callers need their own default.
 */
package com.veldevel.ocp.service.kms.plugin;

import lombok.extern.slf4j.Slf4j;

/**
 * 插件加载优先级。
 */
@Slf4j
public enum SpiLoadingPriority {

    /** 插件优先 */
    PLUGIN_FIRST,
    /** SPI 优先 */
    SPI_FIRST,
    ;

    /**
     * 从配置字符串解析出对应的枚举值，去除首尾空白且不区分大小写。
     *
     * @param value 配置值
     * @return 对应的枚举值，未匹配时返回 null
     */
    public static SpiLoadingPriority fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (SpiLoadingPriority p : values()) {
            // The input is trimmed and compared case-insensitively, so " spi_first " gives
            // SPI_FIRST.
            if (p.name().equalsIgnoreCase(value.trim())) {
                return p;
            }
        }
        log.warn("Unknown SpiLoadingPriority value: '{}', valid values: PLUGIN_FIRST, SPI_FIRST", value);
        return null;
    }
}
