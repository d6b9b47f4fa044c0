/*
 * Builds a Koal KcsUniftyClient from a credential and from Koal TLS and KCSP-mode properties.
 * build copies the endpoint and key pair into the SDK ClientConfig, then takes one of three setups
 * based on two flags. KCSP mode adds the secret key version. TLS without KCSP switches to TCP with
 * RSA and uses the stores from setTlsStoreConfig. With TLS off and KCSP off, nothing more is
 * added. Any failure becomes an UnexpectedException tagged KOAL.
 */
package com.veldevel.ocp.service.kms.builder;

import com.zentafen.sdk.bundle.KcsUniftyClient;
import com.zentafen.sdk.bundle.KoalClientBuilder;
import com.zentafen.sdk.common.ClientConfig;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.service.kms.model.KmsSdkClientCredential;

import jakarta.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class KoalKmsSdkClientBuilder implements KmsSdkClientBuilder<KcsUniftyClient> {
    @Resource
    private PropertyManager propertyManager;

    @Override
    public KcsUniftyClient build(KmsSdkClientCredential credential) {
        try {
            ClientConfig koalConfig = new ClientConfig();
            koalConfig.setKmsAddress(credential.getEndPoint());
            koalConfig.setAccessKey(credential.getAccessKeyId());
            koalConfig.setSecretKey(credential.getAccessKeySecret());
            // Example: TLS on with KCSP on sends the key version and skips the TCP branch; TLS on
            // with KCSP off takes the TCP branch below.
            koalConfig.setUseTLS(propertyManager.isKoalKmsUseTLSEnabled());
            koalConfig.setKcspMode(propertyManager.isKoalKmsKcspModeEnabled());
            if (propertyManager.isKoalKmsKcspModeEnabled()) {
                // The secret key version is sent only in KCSP mode; outside it the credential's
                // version is not used.
                koalConfig.setSecretKeyVersion(credential.getAccessKeySecretVersion());
            }
            // TLS outside KCSP mode uses TCP with RSA and the configured key/trust stores
            if (!propertyManager.isKoalKmsKcspModeEnabled() && propertyManager.isKoalKmsUseTLSEnabled()) {
                koalConfig.setProtocol("tcp");
                koalConfig.setUseRsa(true);
                setTlsStoreConfig(koalConfig);
            }
            // Exceptions thrown while the configured KoalClientBuilder creates the client, or
            // while the properties are read, are caught below.
            return KoalClientBuilder.config(koalConfig).getKcsClient();
        } catch (Exception e) {
            log.error("create koalKms sdk client failed, kmsProviderType: {}, endpoint: {}, error: {}",
                    "KOAL",
                    credential.getEndPoint(), e.getMessage(), e);
            throw new UnexpectedException(ErrorCodes.KMS_SDK_CLIENT_CREATE_ERROR,
                    new Object[] {"KOAL", credential.getEndPoint(), e.getMessage()});
        }
    }

    /**
     * Only non-empty store paths and passwords are copied, so an unset property leaves that
     * ClientConfig field untouched.
     */
    private void setTlsStoreConfig(ClientConfig koalConfig) {
        String keyStorePath = propertyManager.getKoalKmsTlsKeyStorePath();
        String keyStorePassword = propertyManager.getKoalKmsTlsKeyStorePassword();
        String trustStorePath = propertyManager.getKoalKmsTlsTrustStorePath();
        String trustStorePassword = propertyManager.getKoalKmsTlsTrustStorePassword();
        if (StringUtils.isNotEmpty(keyStorePath)) {
            koalConfig.setKeyStorePath(keyStorePath);
        }
        if (StringUtils.isNotEmpty(keyStorePassword)) {
            koalConfig.setKeyStorePassword(keyStorePassword);
        }
        if (StringUtils.isNotEmpty(trustStorePath)) {
            koalConfig.setTrustStorePath(trustStorePath);
        }
        if (StringUtils.isNotEmpty(trustStorePassword)) {
            koalConfig.setTrustStorePassword(trustStorePassword);
        }
    }
}
