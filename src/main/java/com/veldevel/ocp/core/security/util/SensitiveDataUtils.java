package com.veldevel.ocp.core.security.util;

import com.veldevel.ocp.core.util.CryptoUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sensitive values (passwords) may arrive encrypted as "ENC(...)", encrypted with the key
 * ocp.iam.sensitive-data.key (CryptoUtils); other values are plain text.
 */
@Component
public class SensitiveDataUtils {

    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";
    private static volatile String key;

    @Value("${ocp.iam.sensitive-data.key:}")
    public void setKey(String value) {
        key = value;
    }

    public static String decryptIfNeeded(String value) {
        if (value == null || !value.startsWith(PREFIX) || !value.endsWith(SUFFIX)) {
            return value;
        }
        return CryptoUtils.decryptToString(value.substring(PREFIX.length(), value.length() - SUFFIX.length()), key);
    }
}
