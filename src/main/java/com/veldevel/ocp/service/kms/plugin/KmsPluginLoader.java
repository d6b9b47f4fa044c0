/*
 * Scans a configured directory for plugin JARs and returns a descriptor for each JAR that passes
 * two checks: a metadata JSON with a non-blank providerType, and a services file naming a class
 * that is assignable to KmsSpiClient. load resolves the directory and walks the JARs, and loadJar
 * gives each JAR its own URLClassLoader. loadJar then runs readProviderMeta before findSpiClass.
 * Any rejection or exception closes that loader, so only the returned descriptors hold an open
 * one. A failure in one JAR is logged and skipped, and the rest still load.
 */
package com.veldevel.ocp.service.kms.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.kms.spi.client.KmsSpiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * KMS 插件加载器（扫描 + 校验）。
 *
 * <p>扫描指定目录下的 KMS 插件 JAR，校验元数据文件和 SPI 实现类，
 * 校验通过的插件保留其 URLClassLoader 实例。
 */
@Slf4j
@Component
public class KmsPluginLoader {

    /**
     * load calls this directly with no null check, so injection must be finished before load runs.
     */
    @Resource
    private PropertyService propertyService;

    /** KMS 插件 JAR 存放目录配置项 */
    private static final String PLUGIN_DIR_PROPERTY = "ocp.kms.plugin.dir";
    /** 默认插件目录 */
    private static final String DEFAULT_PLUGIN_DIR = "/opt/ocp/kms-plugins";
    /** 插件 JAR 内元数据文件路径 */
    private static final String PROVIDER_META_FILE = "META-INF/kms-provider.json";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * 扫描并加载插件目录下所有 KMS 插件 JAR。
     * 仅返回校验通过的插件描述符。
     *
     * @return 校验通过的插件描述符列表
     */
    public List<KmsPluginDescriptor> load() {
        String dir = propertyService.getProperty(PLUGIN_DIR_PROPERTY);
        // A missing or whitespace-only value such as "  " falls back to /opt/ocp/kms-plugins.
        if (dir == null || dir.trim().isEmpty()) {
            dir = DEFAULT_PLUGIN_DIR;
        }

        File pluginDir = new File(dir);
        // A path that is missing, or that is a regular file, gives an empty list instead of an
        // error.
        if (!pluginDir.isDirectory()) {
            log.info("KMS plugin directory not found: {}, skipping plugin load", dir);
            return Collections.emptyList();
        }

        // The ".jar" suffix check is case-sensitive, so "a.JAR" is skipped. listFiles returns null
        // on an I/O error and gives no ordering guarantee, so the order of the result is
        // unspecified.
        File[] jars = pluginDir.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            log.info("No KMS plugin JARs found in: {}", dir);
            return Collections.emptyList();
        }

        List<KmsPluginDescriptor> result = new ArrayList<>();
        for (File jar : jars) {
            // The catch is inside the loop so that one broken JAR cannot stop the others from
            // loading.
            try {
                KmsPluginDescriptor descriptor = loadJar(jar);
                // null means the JAR was rejected and the reason was already logged.
                if (descriptor != null) {
                    result.add(descriptor);
                    log.info("Loaded KMS plugin: {} -> {}", descriptor.getProviderType(),
                            descriptor.getSpiClientClass().getName());
                }
            } catch (Exception e) {
                // Passing e as the extra last argument makes SLF4J log the full stack trace.
                log.warn("Failed to load KMS plugin JAR: {}, error: {}", jar.getName(), e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * 加载单个插件 JAR（校验元数据 + SPI 实现类）。
     * <p>校验失败时关闭类加载器并返回 {@code null}；
     * <p>成功时返回持有 {@link URLClassLoader} 的描述符。
     *
     * @param jar 插件 JAR 文件
     * @return 校验通过返回描述符，否则 {@code null}
     */
    private KmsPluginDescriptor loadJar(File jar) throws Exception {
        // The parent is this class's loader, so KmsSpiClient resolves to the host's Class object
        // and the isAssignableFrom check in findSpiClass compares against the same type.
        URLClassLoader cl = new URLClassLoader(
                new URL[]{jar.toURI().toURL()},
                getClass().getClassLoader());

        try {
            // 1. 读取并解析 kms-provider.json
            KmsProviderMeta meta = readProviderMeta(cl, jar.getName());
            // The loader is closed here because no descriptor will own it.
            if (meta == null) {
                cl.close();
                return null;
            }

            // 2. 扫描 KmsSpiClient 实现类（通过 SPI services 文件）
            Class<? extends KmsSpiClient> spiClass = findSpiClass(cl, jar.getName());
            if (spiClass == null) {
                cl.close();
                return null;
            }

            // 3. 构建描述符，描述符持有 URLClassLoader
            return new KmsPluginDescriptor(meta, spiClass, cl);
        } catch (Exception e) {
            // The loader is closed before rethrowing so it does not leak, and load logs the error.
            cl.close();
            throw e;
        }
    }

    private KmsProviderMeta readProviderMeta(URLClassLoader cl, String jarName) {
        // findResource searches only this JAR's URL, not the parent, so a metadata file on the
        // host classpath cannot satisfy the check.
        URL metaUrl = cl.findResource(PROVIDER_META_FILE);
        if (metaUrl == null) {
            log.warn("KMS plugin JAR [{}] missing {}, skipped", jarName, PROVIDER_META_FILE);
            return null;
        }

        try (InputStream in = metaUrl.openStream()) {
            KmsProviderMeta meta = OBJECT_MAPPER.readValue(in, KmsProviderMeta.class);
            // Only providerType is validated; displayName and fields may be absent.
            if (meta.getProviderType() == null || meta.getProviderType().trim().isEmpty()) {
                log.warn("KMS plugin JAR [{}] providerType is empty in {}, skipped", jarName, PROVIDER_META_FILE);
                return null;
            }
            return meta;
        } catch (IOException e) {
            log.warn("KMS plugin JAR [{}] failed to parse {}: {}", jarName, PROVIDER_META_FILE, e.getMessage());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends KmsSpiClient> findSpiClass(URLClassLoader cl, String jarName) {
        String spiServicePath = "META-INF/services/" + KmsSpiClient.class.getName();
        // This also uses findResource, so the services file must be inside this JAR itself.
        URL serviceUrl = cl.findResource(spiServicePath);
        if (serviceUrl == null) {
            log.warn("KMS plugin JAR [{}] no KmsSpiClient implementation found (check META-INF/services), skipped",
                    jarName);
            return null;
        }

        try {
            try (InputStream in = serviceUrl.openStream();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // Only the first non-blank line that does not start with "#" is used, and later
                // implementation lines are ignored.
                String className = reader.lines()
                                        .map(String::trim)
                                        .filter(l -> !l.isEmpty() && !l.startsWith("#"))
                                        .findFirst()
                                        .orElse(null);

                if (className == null) {
                    log.warn("KMS plugin JAR [{}] services file is empty, skipped", jarName);
                    return null;
                }

                // loadClass asks the parent first, so a host class with the same name wins over
                // the JAR's copy.
                Class<?> clazz = cl.loadClass(className);
                if (!KmsSpiClient.class.isAssignableFrom(clazz)) {
                    log.warn("KMS plugin JAR [{}] class {} does not implement KmsSpiClient, skipped",
                            jarName, className);
                    return null;
                }

                return (Class<? extends KmsSpiClient>) clazz;
            }
        } catch (IOException e) {
            log.warn("KMS plugin JAR [{}] failed to read services file: {}", jarName, e.getMessage());
            return null;
        } catch (ClassNotFoundException e) {
            log.warn("KMS plugin JAR [{}] class not found: {}", jarName, e.getMessage());
            return null;
        }
    }

}
