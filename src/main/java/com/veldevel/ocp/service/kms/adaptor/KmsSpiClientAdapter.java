/*
 * Adapts a pluggable KMS SPI client class to the internal KmsClient contract for one provider.
 * Each call builds a ClientConfig from the KmsSecret and derives a cache key from it. It then
 * reuses or creates an SPI client through getOrCreateSpiClient, maps the internal request to the
 * SPI request type, and maps the SPI result back into an Info object. TLS settings are read once
 * in the constructor from properties under ocp.kms.spi.tls.<providerName>. and applied to every
 * client the adapter creates. The three KmsClient methods turn any failure into an error Info
 * carrying the request id, while generateDataKeyPreCheck lets exceptions reach its caller.
 */
package com.veldevel.ocp.service.kms.adaptor;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.KmsKeyUtils;
import com.veldevel.ocp.kms.spi.client.KmsSpiClient;
import com.veldevel.ocp.kms.spi.config.ClientConfig;
import com.veldevel.ocp.kms.spi.config.HttpConfig;
import com.veldevel.ocp.kms.spi.config.TlsConfig;
import com.veldevel.ocp.kms.spi.result.DecryptDataKeyResult;
import com.veldevel.ocp.kms.spi.result.DescribeKeyResult;
import com.veldevel.ocp.kms.spi.result.GenerateDataKeyResult;
import com.veldevel.ocp.service.kms.client.KmsClient;
import com.veldevel.ocp.service.kms.model.DecryptDataKeyInfo;
import com.veldevel.ocp.service.kms.model.DecryptDataKeyRequest;
import com.veldevel.ocp.service.kms.model.DescribeKeyInfo;
import com.veldevel.ocp.service.kms.model.DescribeKeyRequest;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyInfo;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyRequest;
import com.veldevel.ocp.service.kms.model.KeyMetaInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * KMS SPI Client 适配器 将 {@link KmsSpiClient} 适配为 OCP 系统内部的 {@link KmsClient} 接口
 * <p>
 * 每个 provider 独立配置 TLS
 */
@Slf4j
public class KmsSpiClientAdapter implements KmsClient {

    private final PropertyService propertyService;
    private final Class<? extends KmsSpiClient> spiClientClass;
    private final String providerName;

    /**
     * SPI clients keyed by buildCacheKey; a client is created and initialised once per distinct
     * key, then shared across calls and threads.
     */
    private final Map<String, KmsSpiClient> clientCache = new ConcurrentHashMap<>();

    /**
     * 该 provider 的 CA 证书路径
     */
    private final String tlsCaCertPath;

    /**
     * 是否启用 TLS
     */
    private final boolean tlsEnabled;

    /**
     * 是否校验服务端证书
     */
    private final boolean tlsVerifyServerCert;

    public KmsSpiClientAdapter(PropertyService propertyService,
            Class<? extends KmsSpiClient> spiClientClass,
            String providerName) {
        this.propertyService = propertyService;
        this.spiClientClass = spiClientClass;
        this.providerName = providerName;

        // For a provider named demo the keys read are ocp.kms.spi.tls.demo.ca-cert-path,
        // ocp.kms.spi.tls.demo.enabled and ocp.kms.spi.tls.demo.verify-server-cert.
        String prefix = "ocp.kms.spi.tls." + providerName + ".";
        this.tlsCaCertPath = propertyService.getProperty(prefix + "ca-cert-path");
        // TLS is on only when the enabled property equals "true" ignoring case; a missing value or
        // any other text leaves it off.
        this.tlsEnabled = "true".equalsIgnoreCase(propertyService.getProperty(prefix + "enabled"));
        String verifyStr = propertyService.getProperty(prefix + "verify-server-cert");
        // Verification has the opposite default: a missing property means verify, and only a
        // present value other than "true", such as "false", turns it off.
        this.tlsVerifyServerCert = verifyStr == null || "true".equalsIgnoreCase(verifyStr);
    }

    @Override
    public DescribeKeyInfo describeKey(DescribeKeyRequest request, KmsSecret kmsSecret) {
        try {
            // Failures to look up or create the client arrive here as RuntimeException and are
            // caught below, so the caller gets an error Info instead of an exception.
            KmsSpiClient spiClient = getOrCreateSpiClient(kmsSecret);

            com.veldevel.ocp.kms.spi.request.DescribeKeyRequest spiRequest =
                    new com.veldevel.ocp.kms.spi.request.DescribeKeyRequest();
            spiRequest.setKeyId(request.getKeyId());

            DescribeKeyResult spiResult = spiClient.describeKey(spiRequest);

            DescribeKeyInfo info = new DescribeKeyInfo();
            // Key metadata is copied only when the SPI returned it; otherwise the Info is still
            // marked ok, with no metadata set.
            if (spiResult.getKeyMetaInfo() != null) {
                KeyMetaInfo keyMeta = new KeyMetaInfo();
                keyMeta.setKeyId(spiResult.getKeyMetaInfo().getKeyId());
                keyMeta.setKeyState(spiResult.getKeyMetaInfo().getKeyState());
                // The create time is converted with String.valueOf, so it reaches KeyMetaInfo as
                // text.
                keyMeta.setCreateTime(String.valueOf(spiResult.getKeyMetaInfo().getCreateTime()));
                info.setKeyMetadata(keyMeta);
            }
            return (DescribeKeyInfo) info.ok(request.getRequestId());
        } catch (Exception e) {
            // The exception is passed after the three placeholder values, so SLF4J also logs its
            // stack trace.
            log.error("KMS SPI describeKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
            return (DescribeKeyInfo) new DescribeKeyInfo().error(ErrorCodes.KMS_CLIENT_DESCRIBE_KEY_SERVICE_ERROR,
                    request.getRequestId());
        }
    }

    @Override
    public GenerateDataKeyInfo generateDataKey(GenerateDataKeyRequest request, KmsSecret kmsSecret) {
        try {
            KmsSpiClient spiClient = getOrCreateSpiClient(kmsSecret);

            com.veldevel.ocp.kms.spi.request.GenerateDataKeyRequest spiRequest =
                    new com.veldevel.ocp.kms.spi.request.GenerateDataKeyRequest();
            spiRequest.setKeyId(request.getKeyId());
            spiRequest.setNumberOfBytes(request.getNumberOfBytes());

            GenerateDataKeyResult spiResult = spiClient.generateDataKey(spiRequest);

            GenerateDataKeyInfo info = new GenerateDataKeyInfo();
            info.setKeyId(spiResult.getKeyId());
            info.setCiphertextBlob(spiResult.getCiphertextBlob());
            info.setPlainText(spiResult.getPlaintext());
            return (GenerateDataKeyInfo) info.ok(request.getRequestId());
        } catch (Exception e) {
            log.error("KMS SPI generateDataKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
            return (GenerateDataKeyInfo) new GenerateDataKeyInfo().error(
                    ErrorCodes.KMS_CLIENT_GENERATE_DATA_KEY_SERVICE_ERROR, request.getRequestId());
        }
    }

    @Override
    public DecryptDataKeyInfo decryptDataKey(DecryptDataKeyRequest request, KmsSecret kmsSecret) {
        try {
            KmsSpiClient spiClient = getOrCreateSpiClient(kmsSecret);

            com.veldevel.ocp.kms.spi.request.DecryptDataKeyRequest spiRequest =
                    new com.veldevel.ocp.kms.spi.request.DecryptDataKeyRequest();
            spiRequest.setKeyId(request.getKeyId());
            spiRequest.setCiphertextBlob(request.getCiphertextBlob());

            DecryptDataKeyResult spiResult = spiClient.decryptDataKey(spiRequest);

            DecryptDataKeyInfo info = new DecryptDataKeyInfo();
            info.setKeyId(spiResult.getKeyId());
            info.setPlainText(spiResult.getPlaintext());
            return (DecryptDataKeyInfo) info.ok(request.getRequestId());
        } catch (Exception e) {
            log.error("KMS SPI decryptDataKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
            return (DecryptDataKeyInfo) new DecryptDataKeyInfo().error(
                    ErrorCodes.KMS_CLIENT_DECRYPT_DATA_KEY_SERVICE_ERROR, request.getRequestId());
        }
    }

    /**
     * Only success or failure matters here: it uses the secret's own CMK id, discards the result,
     * and lets any SPI or client-creation exception propagate unchanged.
     */
    public void generateDataKeyPreCheck(KmsSecret kmsSecret, Integer numberOfBytes) throws Exception {
        KmsSpiClient spiClient = getOrCreateSpiClient(kmsSecret);
        com.veldevel.ocp.kms.spi.request.GenerateDataKeyRequest spiRequest =
                new com.veldevel.ocp.kms.spi.request.GenerateDataKeyRequest();
        spiRequest.setKeyId(kmsSecret.getCmkId());
        spiRequest.setNumberOfBytes(numberOfBytes);
        spiClient.generateDataKey(spiRequest);
    }

    private KmsSpiClient getOrCreateSpiClient(KmsSecret kmsSecret) {
        // The config is rebuilt on every call because the cache key is derived from it; the client
        // itself is only created on a cache miss.
        ClientConfig clientConfig = buildClientConfig(kmsSecret);
        String cacheKey = buildCacheKey(clientConfig);
        // ConcurrentHashMap runs this factory at most once per absent key; if it throws, no
        // mapping is stored and the next call tries again.
        return clientCache.computeIfAbsent(cacheKey, k -> {
            try {

                // HTTP and TLS settings come from constructor-time fields, so every client of this
                // adapter gets the same TLS choice.
                HttpConfig httpConfig = buildHttpConfig();

                // The SPI class needs an accessible no-argument constructor, and init must
                // complete before the instance is cached and handed out.
                KmsSpiClient spiClient = spiClientClass.getDeclaredConstructor().newInstance();
                spiClient.init(clientConfig, httpConfig);

                log.info("KMS SPI client initialized, class:{}, endpoint:{}, tls:{}",
                        spiClientClass.getSimpleName(), clientConfig.getEndpoint(),
                        httpConfig.getTlsConfig() != null);
                return spiClient;
            } catch (Exception e) {
                // Checked reflection and init exceptions are wrapped so they can leave the lambda;
                // computeIfAbsent rethrows them to the caller.
                throw new RuntimeException("Failed to create SPI client", e);
            }
        });
    }

    /**
     * 根据配置构建 HTTP 配置，包括 TLS 配置
     */
    private HttpConfig buildHttpConfig() {
        HttpConfig httpConfig = new HttpConfig();
        // With TLS on, the protocol becomes https and a TlsConfig carries the CA path (null if the
        // property is unset) and the verify flag. Otherwise plain http is used and no TlsConfig is
        // attached, which the init log reports as tls:false.
        if (tlsEnabled) {
            httpConfig.setProtocol("https");
            TlsConfig tlsConfig = new TlsConfig();
            tlsConfig.setEnabled(true);
            tlsConfig.setCaCertPath(tlsCaCertPath);
            tlsConfig.setVerifyServerCert(tlsVerifyServerCert);
            httpConfig.setTlsConfig(tlsConfig);
            log.info("KMS SPI TLS enabled, provider:{}, caCertPath:{}, verifyServerCert:{}",
                    providerName, tlsCaCertPath, tlsVerifyServerCert);
        } else {
            httpConfig.setProtocol("http");
            log.info("KMS SPI TLS not enabled for provider:{}, using http", providerName);
        }
        return httpConfig;
    }

    private String buildCacheKey(ClientConfig config) {
        // The access key secret is joined into the key only in encrypted form, using the
        // credential-encrypt secret key.
        String secretKey = propertyService.getProperty("ocp.credential.encrypt.secret_key");
        String encryptedSk = KmsKeyUtils.encryptAccessKeySecret(config.getAccessKeySecret(), secretKey);
        // Example: class com.x.Spi, endpoint kms.local, id ak1, encrypted secret E and CMK cmk1
        // give "com.x.Spi|kms.local|ak1|E|cmk1". String.join writes a null part as "null". Region
        // and key version are not part of the key.
        return String.join("|", spiClientClass.getName(), config.getEndpoint(), config.getAccessKeyId(),
                encryptedSk, config.getCmkId());
    }

    private ClientConfig buildClientConfig(KmsSecret kmsSecret) {
        String region = kmsSecret.getRegion();
        String keyVersion = kmsSecret.getAccessKeySecretVersion();
        ClientConfig clientConfig = new ClientConfig();
        clientConfig.setAccessKeyId(kmsSecret.getAccessKeyId());
        clientConfig.setAccessKeySecret(kmsSecret.getAccessKeySecret());
        clientConfig.setCmkId(kmsSecret.getCmkId());
        clientConfig.setEndpoint(kmsSecret.getKmsEndpoint());
        // A null region or key version becomes an empty string, so the SPI config never receives
        // null for these two fields.
        clientConfig.setRegion(region != null ? region : "");
        clientConfig.setKeyVersion(keyVersion != null ? keyVersion : "");
        return clientConfig;
    }
}
