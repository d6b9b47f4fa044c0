package com.veldevel.ocp.service.kms.plugin;

import com.veldevel.ocp.kms.spi.client.KmsSpiClient;

import java.net.URLClassLoader;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * KMS 插件描述符。
 * 封装一个已加载 KMS Provider JAR 的所有关键信息。
 */
@AllArgsConstructor
@Getter
public class KmsPluginDescriptor {

    /** 从元数据文件读取的插件元数据 */
    private final KmsProviderMeta meta;

    /** 实现了 KmsSpiClient 接口的实现类 */
    private final Class<? extends KmsSpiClient> spiClientClass;

    /** 本插件的类加载器 */
    private final URLClassLoader classLoader;

    /**
     * 返回插件元数据中声明的 providerType。
     *
     * @return providerType 字符串
     */
    public String getProviderType() {
        // Descriptors built by KmsPluginLoader always carry a providerType that is non-blank,
        // because blank values are rejected on load.
        return meta.getProviderType();
    }

}
