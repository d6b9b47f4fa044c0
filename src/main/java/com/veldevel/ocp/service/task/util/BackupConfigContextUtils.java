/*
 * Stores a log backup config in a task context as JSON with the object storage access key secret
 * encrypted, and reads it back with that secret decrypted. The key is the endpoint and access key
 * id joined by an underscore, so both must be unchanged between put and get. For example, endpoint
 * "e" and key id "k" give the key "e_k".
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.backup.utils.BackupCryptoUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.executor.internal.util.JsonUtils;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.ObjectStorageSecretModel;

public final class BackupConfigContextUtils {

    private BackupConfigContextUtils() {}

    public static void putLogBackupConfig(Context context, BackupConfig source) {
        // Encrypting a JSON round-trip copy leaves the caller's config unchanged.
        BackupConfig encrypted = copy(source);
        ObjectStorageSecretModel secret = encrypted.getOssSecretModel();
        // A config without a secret model, or with an empty secret, is stored as is.
        if (secret != null && StringUtils.isNotEmpty(secret.getAccessKeySecret())) {
            secret.setAccessKeySecret(BackupCryptoUtils.encrypt(secret.getAccessKeySecret(), getEncryptKey(secret)));
        }
        context.put(ContextKey.LOG_BACKUP_CONFIG_JSON, JsonUtils.unsafeToJsonString(encrypted));
    }

    public static BackupConfig getLogBackupConfig(Context context) {
        String encryptedLogConfig = context.get(ContextKey.LOG_BACKUP_CONFIG_JSON);
        // With no log config stored, the plain config is parsed and returned without any
        // decryption.
        if (encryptedLogConfig == null) {
            // fall back to the plain backup config
            return JsonUtils.unsafeFromJson(context.get(ContextKey.BACKUP_CONFIG_JSON), BackupConfig.class);
        }

        BackupConfig decrypted = JsonUtils.unsafeFromJson(encryptedLogConfig, BackupConfig.class);
        ObjectStorageSecretModel secret = decrypted.getOssSecretModel();
        // The same endpoint and key id rebuild the key used in putLogBackupConfig.
        if (secret != null && StringUtils.isNotEmpty(secret.getAccessKeySecret())) {
            secret.setAccessKeySecret(BackupCryptoUtils.decrypt(secret.getAccessKeySecret(), getEncryptKey(secret)));
        }
        return decrypted;
    }

    private static BackupConfig copy(BackupConfig source) {
        return JsonUtils.unsafeFromJson(JsonUtils.unsafeToJsonString(source), BackupConfig.class);
    }

    private static String getEncryptKey(ObjectStorageSecretModel secret) {
        return secret.getEndpoint() + "_" + secret.getAccessKeyId();
    }
}
