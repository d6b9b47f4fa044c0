/*
 * Resolves a provider-type string to a KmsClient and lists the providers a user may configure,
 * each with the form fields its credentials need. At startup, init fills two maps keyed by
 * upper-case provider type: clientMap holds the client to call and metaMap holds a KmsProviderInfo
 * describing it. Built-in CODE clients go in first, then ServiceLoader SPI clients, then plugin
 * clients from KmsPluginLoader. Later stages never replace a CODE entry, and a plugin replaces an
 * SPI entry only when a priority property allows it. After init the maps are only read, by
 * getKmsClient and getAvailableProviders.
 */
package com.veldevel.ocp.service.kms.factory;

import com.veldevel.ocp.core.constant.ob.tenant.KmsProviderType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.kms.spi.client.KmsSpiClient;
import com.veldevel.ocp.service.kms.adaptor.KmsSpiClientAdapter;
import com.veldevel.ocp.service.kms.client.AlibabaApsaraKmsClient;
import com.veldevel.ocp.service.kms.client.AlibabaKmsClient;
import com.veldevel.ocp.service.kms.client.JnTassKmsClient;
import com.veldevel.ocp.service.kms.client.KmsClient;
import com.veldevel.ocp.service.kms.client.KoalKmsClient;
import com.veldevel.ocp.service.kms.client.TencentKmsClient;
import com.veldevel.ocp.service.kms.enums.KmsIntegrationType;
import com.veldevel.ocp.service.kms.model.KmsProviderInfo;
import com.veldevel.ocp.service.kms.plugin.KmsFieldDef;
import com.veldevel.ocp.service.kms.plugin.KmsPluginDescriptor;
import com.veldevel.ocp.service.kms.plugin.KmsPluginLoader;
import com.veldevel.ocp.service.kms.plugin.KmsProviderMeta;
import com.veldevel.ocp.service.kms.plugin.SpiLoadingPriority;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class KmsClientFactory {

    /**
     * Maps an upper-case provider key to the client that serves it; several keys may share one
     * client instance.
     */
    private final Map<String, KmsClient> clientMap = new HashMap<>();

    /**
     * Maps an upper-case provider key to its descriptor. The integration type stored here is what
     * isCodeProvider checks, so CODE entries must be added before SPI or plugin loading starts.
     */
    private final Map<String, KmsProviderInfo> metaMap = new HashMap<>();

    /**
     * Field schemas of the built-in providers, keyed by enum constant and unmodifiable once the
     * static block finishes.
     */
    private static final Map<KmsProviderType, KmsProviderMeta> CODE_PROVIDER_SCHEMAS;
    /**
     * Display names and fields for SPI providers known by key. An SPI key missing here falls back
     * to the key itself as its name and an empty field list.
     */
    private static final Map<String, KmsProviderMeta> SPI_PROVIDER_SCHEMAS;

    /**
     * These types are left out of getAvailableProviders only. Their clients stay registered, so
     * getKmsClient still resolves them.
     */
    private static final Set<String> HIDDEN_PROVIDER_TYPES = Set.of("SANSEC", "UNION");

    static {
        // The EnumMap keeps the schemas in enum declaration order, but init copies them into the
        // HashMap metaMap, which drops that order.
        Map<KmsProviderType, KmsProviderMeta> m = new EnumMap<>(KmsProviderType.class);
        m.put(KmsProviderType.ALIBABA, KmsProviderMeta.builder().providerType("ALIBABA").displayName("阿里云（公有云）")
                .fields(Arrays.asList(
                        field("accessKeyId", "AK", false, "text"),
                        field("accessKeySecret", "SK", true, "password"),
                        field("endpoint", "访问域名", false, "text"),
                        field("cmkId", "主密钥ID", false, "text")))
                .build());
        m.put(KmsProviderType.ALIBABA_APSARA, KmsProviderMeta.builder().providerType("ALIBABA_APSARA").displayName("阿里云（专有云）")
                .fields(Arrays.asList(
                        field("accessKeyId", "AK", false, "text"),
                        field("accessKeySecret", "SK", true, "password"),
                        field("endpoint", "访问域名", false, "text"),
                        field("region", "地域", false, "text"),
                        field("cmkId", "主密钥ID", false, "text")))
                .build());
        m.put(KmsProviderType.TENCENT, KmsProviderMeta.builder().providerType("TENCENT").displayName("腾讯云")
                .fields(Arrays.asList(
                        field("accessKeyId", "AK", false, "text"),
                        field("accessKeySecret", "SK", true, "password"),
                        field("endpoint", "访问域名", false, "text"),
                        field("region", "地域", false, "text"),
                        field("cmkId", "主密钥ID", false, "text")))
                .build());
        // The serviceType select comes first and the conditional secret-version field comes last,
        // so the dependent field follows the field it depends on.
        m.put(KmsProviderType.KOAL, KmsProviderMeta.builder().providerType("KOAL").displayName("格尔")
                .fields(Arrays.asList(
                        selectField(Arrays.asList(
                                option("STANDARD", "标准版", "支持KMS标准版服务版本 >= 2.0"),
                                option("KCSP", "密码版", "支持KMS密码版服务版本 >= 3.0"))),
                        field("accessKeyId", "AK", false, "text"),
                        field("accessKeySecret", "SK", true, "password"),
                        field("endpoint", "访问域名", false, "text"),
                        field("cmkId", "主密钥ID", false, "text"),
                        conditionalField()))
                .build());
        m.put(KmsProviderType.JNTASS, KmsProviderMeta.builder().providerType("JNTASS").displayName("江南天安")
                .fields(Arrays.asList(
                        field("accessKeyId", "AK", false, "text"),
                        field("accessKeySecret", "SK", true, "password"),
                        field("endpoint", "访问域名", false, "text"),
                        field("cmkId", "主密钥ID", false, "text")))
                .build());
        m.put(KmsProviderType.SANSEC, KmsProviderMeta.builder().providerType("SANSEC").displayName("三未信安")
                .fields(Arrays.asList(
                        field("accessKeyId", "AK", false, "text"),
                        field("accessKeySecret", "SK", true, "password"),
                        field("endpoint", "访问域名", false, "text"),
                        field("cmkId", "主密钥ID", false, "text")))
                .build());
        m.put(KmsProviderType.UNION, KmsProviderMeta.builder().providerType("UNION").displayName("江南科友")
                .fields(Arrays.asList(
                        field("accessKeyId", "AK", false, "text"),
                        field("accessKeySecret", "SK", true, "password"),
                        field("endpoint", "访问域名", false, "text"),
                        field("cmkId", "主密钥ID", false, "text")))
                .build());
        CODE_PROVIDER_SCHEMAS = Collections.unmodifiableMap(m);

        Map<String, KmsProviderMeta> spiSchemas = new HashMap<>();
        spiSchemas.put("INFOSEC", KmsProviderMeta.builder().providerType("INFOSEC").displayName("信安世纪")
                .fields(Arrays.asList(
                        field("accessKeyId", "AK", false, "text"),
                        field("accessKeySecret", "SK", true, "password"),
                        field("endpoint", "访问域名", false, "text"),
                        field("cmkId", "主密钥ID", false, "text")))
                .build());
        spiSchemas.put("JNUNION", KmsProviderMeta.builder().providerType("JNUNION").displayName("江南科友（金融）")
                .fields(Arrays.asList(
                        field("accessKeyId", "AK", false, "text"),
                        field("accessKeySecret", "SK", true, "password"),
                        field("endpoint", "访问域名", false, "text"),
                        field("cmkId", "主密钥ID", false, "text"))).build());
        SPI_PROVIDER_SCHEMAS = Collections.unmodifiableMap(spiSchemas);
    }

    @Resource
    private AlibabaKmsClient alibabaKmsClient;
    @Resource
    private AlibabaApsaraKmsClient alibabaApsaraKmsClient;
    @Resource
    private TencentKmsClient tencentKmsClient;
    @Resource
    private KoalKmsClient koalKmsClient;
    @Resource
    private JnTassKmsClient jnTassKmsClient;
    @Resource
    private PropertyService propertyService;

    @Resource
    private KmsPluginLoader kmsPluginLoader;

    @PostConstruct
    public void init() {
        log.info("Initializing KmsClientFactory start.");
        // Register legacy CODE clients
        clientMap.put("ALIBABA", this.alibabaKmsClient);
        clientMap.put("ALIBABA_APSARA", this.alibabaApsaraKmsClient);
        clientMap.put("TENCENT", this.tencentKmsClient);
        clientMap.put("KOAL", this.koalKmsClient);
        clientMap.put("JNTASS", this.jnTassKmsClient);
        // SANSEC and UNION resolve to the same client instance as JNTASS, so three keys share one
        // client.
        clientMap.put("SANSEC", this.jnTassKmsClient);
        clientMap.put("UNION", this.jnTassKmsClient);

        // Build metaMap from CODE provider schemas
        CODE_PROVIDER_SCHEMAS.forEach((type, schema) -> metaMap.put(schema.getProviderType(),
                KmsProviderInfo.builder()
                        .type(schema.getProviderType())
                        .displayName(schema.getDisplayName())
                        .integrationType(KmsIntegrationType.CODE)
                        .fields(schema.getFields())
                        .build()));
        log.info("Registered {} legacy KMS clients", clientMap.size());

        // The order matters here. Both loaders call isCodeProvider, which only sees the CODE
        // entries already put in metaMap above. Plugins load last so that their priority check can
        // see SPI clients.
        loadSpiClients();
        loadPluginClients();
        log.info("KmsClientFactory initialized, total {} clients", clientMap.size());
    }

    /**
     * Registers each ServiceLoader KmsSpiClient whose concrete class name matches a
     * KmsProviderType's SPI class name. The loaded instance is used only for its class, because
     * the adapter is built from that class and the PropertyService.
     */
    private void loadSpiClients() {
        ServiceLoader<KmsSpiClient> serviceLoader = ServiceLoader.load(KmsSpiClient.class);
        for (KmsSpiClient spiClient : serviceLoader) {
            String className = spiClient.getClass().getName();
            KmsProviderType providerType = findProviderTypeByClassName(className);
            // A null or NONE type means the class is unknown, so it is logged and skipped.
            if (providerType != null && providerType != KmsProviderType.NONE) {
                String key = providerType.getValue().toUpperCase();
                // An SPI key equal to a CODE key is dropped, so the built-in client is kept.
                if (isCodeProvider(key)) {
                    log.warn("SPI KMS client [{}] conflicts with CODE provider, skipped", key);
                    continue;
                }
                // This branch is reached only when an earlier SPI entry in this loop took the same
                // key; the later entry replaces it.
                if (clientMap.containsKey(key)) {
                    log.warn("Duplicate kms client for provider: {}, use kms spi client", key);
                    clientMap.remove(key);
                }
                KmsSpiClientAdapter adapter = new KmsSpiClientAdapter(
                        propertyService, spiClient.getClass(), providerType.getValue().toLowerCase());
                clientMap.put(key, adapter);

                KmsProviderMeta spiMeta = SPI_PROVIDER_SCHEMAS.get(key);
                String displayName = (spiMeta != null && spiMeta.getDisplayName() != null)
                        ? spiMeta.getDisplayName() : key;
                List<KmsFieldDef> fields = (spiMeta != null && spiMeta.getFields() != null)
                        ? spiMeta.getFields() : Collections.emptyList();
                metaMap.put(key, KmsProviderInfo.builder()
                        .type(key)
                        .displayName(displayName)
                        .integrationType(KmsIntegrationType.SPI)
                        .fields(fields)
                        .build());
                log.info("Load SPI KMS client: {} -> {}", key, className);
            } else {
                log.warn("Unknown SPI client: {}, skipped", className);
            }
        }
    }

    /**
     * Registers the clients described by the plugin loader, after SPI loading has finished. It
     * returns at once when no loader is set.
     */
    private void loadPluginClients() {
        if (kmsPluginLoader == null) {
            return;
        }
        List<KmsPluginDescriptor> plugins = kmsPluginLoader.load();
        for (KmsPluginDescriptor descriptor : plugins) {
            // Upper-casing means a plugin declaring its type in any case lands on the same key as
            // a CODE or SPI provider.
            String key = descriptor.getProviderType().toUpperCase();
            if (isCodeProvider(key)) {
                log.warn("KMS plugin [{}] conflicts with CODE provider, skipped", key);
                continue;
            }
            // CODE keys were skipped above, so an existing entry here is an SPI client or an
            // earlier plugin with the same key. The property ocp.kms.spi.loading.priority.KEY
            // decides, for example ocp.kms.spi.loading.priority.INFOSEC for key INFOSEC. An unset
            // or unparsed value (fromValue gives null) or SPI_FIRST keeps the existing client; any
            // other value lets the plugin replace it.
            if (clientMap.containsKey(key)) {
                String configKey = "ocp.kms.spi.loading.priority." + key;
                String configValue = propertyService.getProperty(configKey);
                SpiLoadingPriority priority = SpiLoadingPriority.fromValue(configValue);
                if (priority == null) {
                    log.warn("KMS plugin [{}] conflicts with existing client but {} not configured, skipped", key, configKey);
                    continue;
                }
                if (priority == SpiLoadingPriority.SPI_FIRST) {
                    log.warn("KMS plugin [{}] skipped: {}=SPI_FIRST", key, configKey);
                    continue;
                }
                log.warn("KMS plugin [{}] overrides existing client: {}=PLUGIN_FIRST", key, configKey);
            }
            KmsSpiClientAdapter adapter = new KmsSpiClientAdapter(
                    propertyService, descriptor.getSpiClientClass(), key.toLowerCase());
            clientMap.put(key, adapter);

            // Plugin metadata comes from the descriptor, with the same fallbacks as for SPI: the
            // key as display name and an empty field list.
            KmsProviderMeta pluginMeta = descriptor.getMeta();
            String displayName = (pluginMeta != null && pluginMeta.getDisplayName() != null)
                    ? pluginMeta.getDisplayName() : key;
            List<KmsFieldDef> fields = (pluginMeta != null && pluginMeta.getFields() != null)
                    ? pluginMeta.getFields() : Collections.emptyList();
            metaMap.put(key, KmsProviderInfo.builder()
                    .type(key)
                    .displayName(displayName)
                    .integrationType(KmsIntegrationType.PLUGIN)
                    .fields(fields)
                    .build());
            log.info("Registered KMS plugin client: {}", key);
        }
    }

    /**
     * Returns true only for keys registered in init from CODE_PROVIDER_SCHEMAS; a key absent from
     * metaMap gives false.
     */
    private boolean isCodeProvider(String key) {
        KmsProviderInfo info = metaMap.get(key);
        return info != null && info.getIntegrationType() == KmsIntegrationType.CODE;
    }

    /**
     * Looks up the client case-insensitively by upper-casing the type, so "koal" resolves to the
     * KOAL client. A null or empty type, NONE in any case, or a type with no registered client
     * fails the require checks with KMS_CLIENT_CREATE_ERROR carrying the requestId.
     */
    public KmsClient getKmsClient(String providerType, String requestId) {
        ExceptionUtils.require(providerType != null && !providerType.isEmpty() && !providerType.equalsIgnoreCase("NONE"),
                ErrorCodes.KMS_CLIENT_CREATE_ERROR, new Object[] {requestId});
        KmsClient client = clientMap.get(providerType.toUpperCase());
        ExceptionUtils.require(client != null, ErrorCodes.KMS_CLIENT_CREATE_ERROR, new Object[] {requestId});
        return client;
    }

    /**
     * Returns a new list of every registered provider except SANSEC and UNION. The order follows
     * HashMap iteration, so callers should not rely on it.
     */
    public List<KmsProviderInfo> getAvailableProviders() {
        return metaMap.values().stream()
                .filter(p -> !HIDDEN_PROVIDER_TYPES.contains(p.getType()))
                .collect(Collectors.toList());
    }

    /**
     * Scans the enum linearly, matching the fully qualified class name exactly against each
     * constant's SPI class name. It returns null when no constant matches.
     */
    private KmsProviderType findProviderTypeByClassName(String className) {
        for (KmsProviderType type : KmsProviderType.values()) {
            if (className.equals(type.getSpiClassName())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Every field built here is required. The sensitive flag marks secret values such as the SK,
     * which the schemas also pair with the password type.
     */
    private static KmsFieldDef field(String name, String label, boolean sensitive, String type) {
        KmsFieldDef f = new KmsFieldDef();
        f.setName(name);
        f.setLabel(label);
        f.setRequired(true);
        f.setSensitive(sensitive);
        f.setType(type);
        return f;
    }

    /**
     * Builds the required serviceType select; a dependsOn value refers to one of its option
     * values.
     */
    private static KmsFieldDef selectField(List<KmsFieldDef.FieldOption> options) {
        KmsFieldDef f = new KmsFieldDef();
        f.setName("serviceType");
        f.setLabel("服务类型");
        f.setRequired(true);
        f.setSensitive(false);
        f.setType("select");
        f.setOptions(options);
        return f;
    }

    private static KmsFieldDef.FieldOption option(String value, String label, String description) {
        KmsFieldDef.FieldOption o = new KmsFieldDef.FieldOption();
        o.setValue(value);
        o.setLabel(label);
        o.setDescription(description);
        return o;
    }

    /**
     * Builds the required accessKeySecretVersion text field and records that it depends on
     * serviceType having the value KCSP, the second KOAL option.
     */
    private static KmsFieldDef conditionalField() {
        KmsFieldDef f = field("accessKeySecretVersion", "SK版本号", false, "text");
        KmsFieldDef.FieldDependsOn dep = new KmsFieldDef.FieldDependsOn();
        dep.setField("serviceType");
        dep.setValue("KCSP");
        f.setDependsOn(dep);
        return f;
    }

}
