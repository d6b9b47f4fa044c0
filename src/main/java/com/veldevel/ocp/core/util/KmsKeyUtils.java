package com.veldevel.ocp.core.util;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.model.kms.JnTassKmsInitConfig;
import com.veldevel.ocp.core.model.kms.KmsAKInfo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Access keys for the KMS service this server offers to database tenants. The access key id is the
 * URL-safe Base64 of the JSON of a KmsAKInfo, so it names the credential it was made from; the
 * access key secret is an HMAC-SHA256 of the id under the server's secret key, so it can be made
 * again from the id alone.
 */
public final class KmsKeyUtils {

    private static final String HMAC = "HmacSHA256";

    private KmsKeyUtils() {}

    public static String generateKmsAK(String kmsProvider, String endpoint, String region, String cmkId,
            String accessKeySecretVersion) {
        KmsAKInfo info = new KmsAKInfo(kmsProvider, endpoint, region, cmkId, accessKeySecretVersion);
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(JsonUtils.unsafeToJson(info).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null when the text is not an access key id made by generateKmsAK.
     */
    public static KmsAKInfo parseKmsAK(String accessKeyId) {
        if (StringUtils.isBlank(accessKeyId)) {
            return null;
        }
        try {
            String json = new String(Base64.getUrlDecoder().decode(accessKeyId.trim()), StandardCharsets.UTF_8);
            return JsonUtils.fromJson(json, KmsAKInfo.class);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String generateKmsSK(String accessKeyId, String secretKey) {
        return hmac(accessKeyId, secretKey);
    }

    /**
     * A keyed digest of the secret: equal inputs give equal text, so it can be part of a cache key
     * without holding the secret in clear.
     */
    public static String encryptAccessKeySecret(String accessKeySecret, String secretKey) {
        return hmac(StringUtils.defaultString(accessKeySecret), secretKey);
    }

    /**
     * Puts the endpoint ("host:port", a scheme is dropped) into the config's host and returns the
     * config as the JSON text the SDK is initialised with.
     */
    public static String parseEndpointToInitConfig(String endpoint, JnTassKmsInitConfig initConfig) {
        String address = StringUtils.substringAfter(endpoint, "://");
        address = StringUtils.isEmpty(address) ? endpoint.trim() : address;
        address = StringUtils.substringBefore(address, "/");
        if (initConfig.getHost() == null) {
            initConfig.setHost(new JnTassKmsInitConfig.Host());
        }
        int colon = address.lastIndexOf(':');
        if (colon > 0) {
            initConfig.getHost().setIp(address.substring(0, colon));
            initConfig.getHost().setPort(Integer.valueOf(address.substring(colon + 1)));
        } else {
            initConfig.getHost().setIp(address);
        }
        return JsonUtils.unsafeToJson(initConfig);
    }

    private static String hmac(String text, String key) {
        if (StringUtils.isEmpty(key)) {
            throw new IllegalArgumentException("secret key is empty");
        }
        try {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
