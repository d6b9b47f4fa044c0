package com.veldevel.ocp.backup.utils;

import com.veldevel.ocp.core.util.CryptoUtils;

/**
 * Encrypts backup storage secrets under a text key, as stored credential secrets are.
 */
public final class BackupCryptoUtils {

    private BackupCryptoUtils() {}

    public static String encrypt(String text, String key) {
        return CryptoUtils.encryptToString(text, key);
    }

    /**
     * Throws IllegalArgumentException for another key.
     */
    public static String decrypt(String encrypted, String key) {
        return CryptoUtils.decryptToString(encrypted, key);
    }
}
