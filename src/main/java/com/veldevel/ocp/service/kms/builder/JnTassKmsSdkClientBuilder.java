/*
 * Supplies JnTass KMS SDK clients, reusing one ALKMSMultiAPIImpl per access key id, endpoint and
 * encrypted secret held in an in-memory map. build may empty the whole cache first, then returns
 * the cached client for the key or constructs one from the credential's JnTass init config and
 * stores it. clearCache and getCacheSize expose the map for maintenance.
 */
package com.veldevel.ocp.service.kms.builder;

import cn.torbenia.KMS.devices.ALKMSMultiAPIImpl;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.KmsKeyUtils;
import com.veldevel.ocp.service.kms.model.KmsSdkClientCredential;

import jakarta.annotation.Resource;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class JnTassKmsSdkClientBuilder implements KmsSdkClientBuilder<ALKMSMultiAPIImpl> {
    @Resource
    private PropertyManager propertyManager;
    private final ConcurrentMap<String, ALKMSMultiAPIImpl> clientCache = new ConcurrentHashMap<>();

    @Override
    public ALKMSMultiAPIImpl build(KmsSdkClientCredential credential) {
        try {
            // With the clear-cache property on, every build empties the map first, so each call
            // constructs a new client.
            if (propertyManager.isJnTassKmsClearClientCacheEnabled()) {
                clearCache();
            }
            String cacheKey = generateCacheKey(credential);
            ALKMSMultiAPIImpl client = clientCache.get(cacheKey);
            if (client != null) {
                log.info("found existing jnTassKms sdk client from cache, accessKeyId: {}, endpoint: {}",
                        credential.getAccessKeyId(), credential.getEndPoint());
                return client;
            }
            // The client is built from the init config, not from the key fields, so credentials
            // with the same key share whatever client is stored for it.
            client = new ALKMSMultiAPIImpl(credential.getJnTassInitConfig());
            clientCache.put(cacheKey, client);
            return client;
        } catch (Exception e) {
            log.error("create jnTassKms sdk client failed, kmsProviderType: {}, error: {}",
                    "JNTASS",
                    e.getMessage(), e);
            throw new UnexpectedException(ErrorCodes.KMS_SDK_CLIENT_CREATE_ERROR,
                    new Object[] {"JNTASS", credential.getEndPoint(), e.getMessage()});
        }
    }

    private String generateCacheKey(KmsSdkClientCredential credential) {
        String secretKey = propertyManager.getCredentialEncryptSecretKey();
        // An empty or missing secret key stops the build with KMS_SECRET_KEY_GET_FAILED.
        if (StringUtils.isEmpty(secretKey)) {
            log.error("get secret key failed, please check ocp.credential.encrypt.secret_key property.");
            throw new UnexpectedException(ErrorCodes.KMS_SECRET_KEY_GET_FAILED);
        }
        String encryptedAccessKeySecret = KmsKeyUtils.encryptAccessKeySecret(credential.getAccessKeySecret(),
                secretKey);
        // Example: id ak1, endpoint host1:8443 and encrypted secret E give "ak1-host1:8443-E"; the
        // plain secret never appears in the key.
        return credential.getAccessKeyId() + "-" + credential.getEndPoint() + "-" + encryptedAccessKeySecret;
    }

    public void clearCache() {
        clientCache.clear();
        log.info("cleared all jnTassKms sdk client from cache");
    }

    public int getCacheSize() {
        return clientCache.size();
    }
}
