/*
 * Each toPersistString passes name and value pairs to persist, which writes the plain prefix and
 * then appends CryptoUtils.encryptToString of the secret's JSON. Each reader hands the stored text
 * to read, which ignores the prefix, decrypts the part after the last "|" and parses the JSON into
 * the requested type. Because Base64 never contains "|", that split holds even when a plain value
 * contains one. The same key must be passed on both sides.
 */
package com.veldevel.ocp.core.util;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.model.credential.AgentSecret;
import com.veldevel.ocp.core.model.credential.EsSecret;
import com.veldevel.ocp.core.model.credential.KeystoreSecret;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.model.credential.PrometheusSecret;
import com.veldevel.ocp.core.model.credential.SlsSecret;
import com.veldevel.ocp.core.model.credential.SshSecret;

import java.util.Objects;

/**
 * The stored form of a credential secret: the fields the searches look at as "name=value|" in a
 * fixed order per type (a null field is left out), followed by the whole secret as JSON encrypted
 * with the key (CryptoUtils). For example "clusterName=c1|tenantName=sys|username=root|AbC...". No
 * password is ever among the plain fields. Reading decrypts the last part only, so it fails
 * (IllegalArgumentException) for another key.
 */
public final class SecretConvertor {

    private SecretConvertor() {}

    public static String toPersistString(ObJdbcSecret secret, String key) {
        // The pair order here fixes the prefix order; changing it affects only text written
        // afterwards, as stored rows keep their old prefix.
        return persist(secret, key, "clusterName", secret.getClusterName(), "tenantName", secret.getTenantName(),
                "username", secret.getUsername());
    }

    public static String toPersistString(KeystoreSecret secret, String key) {
        return persist(secret, key, "clusterName", secret.getClusterName(), "tenantName", secret.getTenantName(),
                "keystore", secret.getKeystore());
    }

    public static String toPersistString(SshSecret secret, String key) {
        // Values that are not strings are appended with String.valueOf, so they are written by
        // their toString.
        return persist(secret, key, "username", secret.getUsername(), "type", secret.getType());
    }

    public static String toPersistString(AgentSecret secret, String key) {
        return persist(secret, key, "authType", secret.getAuthType(), "username", secret.getUsername(),
                "hostId", secret.getHostId());
    }

    public static String toPersistString(EsSecret secret, String key) {
        return persist(secret, key, "url", secret.getUrl(), "username", secret.getUsername());
    }

    public static String toPersistString(KmsSecret secret, String key) {
        return persist(secret, key, "kmsProvider", secret.getKmsProvider(), "cmkId", secret.getCmkId(),
                "kmsEndpoint", secret.getKmsEndpoint(), "accessKeyId", secret.getAccessKeyId(),
                "accessKeySecretVersion", secret.getAccessKeySecretVersion(), "region", secret.getRegion());
    }

    public static String toPersistString(SlsSecret secret, String key) {
        return persist(secret, key, "region", secret.getRegion(), "endpoint", secret.getEndpoint(),
                "project", secret.getProject(), "accessKey", secret.getAccessKey());
    }

    public static String toPersistString(PrometheusSecret secret, String key) {
        // A port of 9090 is written as "port=9090|".
        return persist(secret, key, "address", secret.getAddress(), "port", secret.getPort());
    }

    public static String toPersistString(ObjectStorageSecret secret, String key) {
        return persist(secret, key, "objectStorageType", secret.getObjectStorageType(), "region", secret.getRegion(),
                "endpoint", secret.getEndpoint(), "accessKeyId", secret.getAccessKeyId());
    }

    public static ObJdbcSecret toObJdbcSecret(String persisted, String key) {
        return read(persisted, key, ObJdbcSecret.class);
    }

    public static KeystoreSecret toKeystoreSecret(String persisted, String key) {
        return read(persisted, key, KeystoreSecret.class);
    }

    public static SshSecret toSshSecret(String persisted, String key) {
        return read(persisted, key, SshSecret.class);
    }

    public static AgentSecret toAgentSecret(String persisted, String key) {
        return read(persisted, key, AgentSecret.class);
    }

    public static EsSecret toEsSecret(String persisted, String key) {
        return read(persisted, key, EsSecret.class);
    }

    public static KmsSecret toKmsSecret(String persisted, String key) {
        return read(persisted, key, KmsSecret.class);
    }

    public static SlsSecret toSlsSecret(String persisted, String key) {
        return read(persisted, key, SlsSecret.class);
    }

    public static PrometheusSecret toPrometheusSecret(String persisted, String key) {
        return read(persisted, key, PrometheusSecret.class);
    }

    public static ObjectStorageSecret toObjectStorageSecret(String persisted, String key) {
        return read(persisted, key, ObjectStorageSecret.class);
    }

    /**
     * fields: name, value, name, value, ...
     */
    private static String persist(Object secret, String key, Object... fields) {
        StringBuilder builder = new StringBuilder();
        // Fields must come in pairs; an odd count makes fields[i + 1] run past the array end.
        for (int i = 0; i < fields.length; i += 2) {
            // A null value drops its name too, so the prefix cannot tell a null field from one
            // never set.
            if (fields[i + 1] != null) {
                // Example: clusterName "c1", tenantName null and username "root" give
                // "clusterName=c1|username=root|" before the ciphertext.
                builder.append(fields[i]).append('=').append(fields[i + 1]).append('|');
            }
        }
        // The random IV makes two persists of the same secret differ in this last part, so whole
        // stored strings cannot be compared for equality.
        return builder.append(CryptoUtils.encryptToString(JsonUtils.unsafeToJson(secret), key)).toString();
    }

    private static <T> T read(String persisted, String key, Class<T> type) {
        Objects.requireNonNull(persisted, "persisted secret");
        // Example: "a=1|b=2|XYZ" gives "XYZ"; text without "|" gives lastIndexOf -1, so the whole
        // string is decrypted.
        String encrypted = persisted.substring(persisted.lastIndexOf('|') + 1);
        // A wrong key or changed ciphertext throws IllegalArgumentException from CryptoUtils
        // before any JSON is parsed.
        return JsonUtils.readValue(CryptoUtils.decryptToString(encrypted, key), type);
    }
}
