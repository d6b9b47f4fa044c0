package com.veldevel.ocp.service.precheck.common;

import com.veldevel.ocp.service.precheck.model.PreCheckItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * PreCheck Item 工厂类
 * 负责根据检查项 key 动态获取相应的检查项实现，无需 if/else 分支
 * <p>
 * 支持方式：
 * Spring 容器管理所有 PreCheckItem 的 Bean，通过约定的 key 到 Bean 名称的映射获取相应的检查项
 */
@Slf4j
@Component
public class PreCheckItemFactory {

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 检查项缓存，避免重复查找
     */
    private final Map<String, PreCheckItem> checkItemCache = new ConcurrentHashMap<>();

    /**
     * 根据检查项 key 获取相应的检查项实现
     *
     * @param itemKey 检查项 key
     * @return 检查项实现类
     * @throws RuntimeException 如果对应的检查项不存在
     */
    public PreCheckItem getCheckItem(String itemKey) {
        // Found beans are cached per key. A failed lookup throws out of computeIfAbsent, so
        // nothing is cached and the next call tries again.
        return checkItemCache.computeIfAbsent(itemKey, key -> {
            String beanName = convertItemKeyToBeanName(key);
            try {
                // The name must equal the bean's Spring name. For example,
                // "obproxy_config_url_format" maps to "obproxyConfigUrlFormatChecker", which is
                // the default name for ObproxyConfigUrlFormatChecker.
                PreCheckItem item = applicationContext.getBean(beanName, PreCheckItem.class);
                log.debug("Loaded and cached PreCheckItem: {} -> {}", key, item.getClass().getSimpleName());
                return item;
            } catch (Exception e) {
                log.error("Failed to get PreCheckItem, itemKey: {}, beanName: {}", key, beanName, e);
                throw new RuntimeException("PreCheckItem does not exist, itemKey: " + key, e);
            }
        });
    }

    /**
     * 将检查项 key 转换为 Bean 名称
     * 规则：
     * 1. 转换为小写下划线格式
     * 2. 转换为驼峰格式
     * 3. 添加 Checker 后缀
     *
     * @param itemKey 检查项 key，以 lower_case_format 为例
     * @return Bean 名称，如 "fooBarBazChecker"
     */
    private String convertItemKeyToBeanName(String itemKey) {
        // 将 lower_case_format 转换为 fooBarBaz
        String[] parts = itemKey.toLowerCase().split("_");
        StringBuilder beanName = new StringBuilder();

        // Trailing underscores are dropped by split. Two adjacent underscores give an empty part,
        // and charAt(0) then throws. That happens outside the try above, so it is not wrapped as
        // "does not exist".
        for (int i = 0; i < parts.length; i++) {
            if (i == 0) {
                // 第一部分全部小写
                beanName.append(parts[i]);
            } else {
                // 后续部分首字母大写
                beanName.append(Character.toUpperCase(parts[i].charAt(0)))
                        .append(parts[i].substring(1));
            }
        }

        // 添加 Checker 后缀
        beanName.append("Checker");
        return beanName.toString();
    }

}
