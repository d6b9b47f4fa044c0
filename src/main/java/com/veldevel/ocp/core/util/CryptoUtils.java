/*
 * Encrypts text with AES-GCM and packs the result into one Base64 string: a 12-byte random IV,
 * then the ciphertext with its 16-byte tag appended. The server-key pair hashes the key text into
 * the AES key, so equal key texts give equal keys. The export pair puts a fresh 16-byte salt in
 * front and stretches the password with PBKDF2. Decryption reverses this layout, rebuilds the key
 * the same way and lets GCM check the tag before any plaintext is returned. One SecureRandom
 * supplies every IV and salt.
 */
package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Authenticated encryption (AES-256/GCM, random IV) of text under a text key; results are Base64,
 * so they never hold "|". Decrypting with another key, or a changed text, fails. encryptToString
 * derives the AES key from the key text by SHA-256 (for the server's own secret key);
 * encryptForExport derives it by PBKDF2 with a random salt (for a password a user chose).
 */
public final class CryptoUtils {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * 128 bits makes doFinal append a 16-byte tag; decryption must use the same size or every tag
     * check fails.
     */
    private static final int TAG_BITS = 128;
    private static final int SALT_LENGTH = 16;
    private static final int PBKDF2_ITERATIONS = 65536;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtils() {}

    /**
     * Example: the 3-byte text "abc" gives 12 + 3 + 16 = 31 bytes, which Base64 writes as 44
     * characters.
     */
    public static String encryptToString(String text, String key) {
        return Base64.getEncoder().encodeToString(encrypt(text, sha256Key(key)));
    }

    /**
     * Throws IllegalArgumentException when the text was not encrypted with this key or was
     * changed.
     */
    public static String decryptToString(String encrypted, String key) {
        return decrypt(decodeBase64(encrypted), sha256Key(key));
    }

    public static String encryptForExport(String text, String secret) {
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        // A new salt per call means the same text and secret give a different export string each
        // time.
        byte[] sealed = encrypt(text, pbkdf2Key(secret, salt));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(salt.length + sealed.length)
                .put(salt).put(sealed).array());
    }

    /**
     * A wrong secret or a changed line fails with PROFILE_CREDENTIAL_SECRET_DECRYPT_FAILED.
     */
    public static String decryptForImport(String encrypted, String secret) {
        try {
            byte[] bytes = decodeBase64(encrypted);
            // An export holds 16 salt bytes plus 12 IV bytes before any ciphertext, so 28 bytes or
            // fewer cannot be valid; even an empty text exports 16 + 12 + 16 = 44 bytes.
            if (bytes.length <= SALT_LENGTH + IV_LENGTH) {
                throw new IllegalArgumentException("encrypted text is too short");
            }
            byte[] salt = new byte[SALT_LENGTH];
            byte[] sealed = new byte[bytes.length - SALT_LENGTH];
            ByteBuffer.wrap(bytes).get(salt).get(sealed);
            return decrypt(sealed, pbkdf2Key(secret, salt));
        } catch (IllegalArgumentException e) {
            throw new UnexpectedException(e, ErrorCodes.PROFILE_CREDENTIAL_SECRET_DECRYPT_FAILED);
        }
    }

    private static byte[] encrypt(String text, SecretKeySpec key) {
        byte[] iv = new byte[IV_LENGTH];
        // GCM needs a fresh IV for every encryption under the same key, so one is drawn per call.
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to encrypt text", e);
        }
    }

    private static String decrypt(byte[] bytes, SecretKeySpec key) {
        if (bytes.length <= IV_LENGTH) {
            throw new IllegalArgumentException("encrypted text is too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
            // doFinal checks the tag over the whole ciphertext and throws before returning
            // anything if the key or the bytes differ.
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Failed to decrypt text: wrong key or changed text", e);
        }
    }

    private static byte[] decodeBase64(String text) {
        if (text == null) {
            throw new IllegalArgumentException("encrypted text is null");
        }
        // Trimming lets stored text carry surrounding whitespace or a line break.
        return Base64.getDecoder().decode(text.trim());
    }

    private static SecretKeySpec sha256Key(String key) {
        requireKey(key);
        try {
            // SHA-256 yields 32 bytes, an AES-256 key; no salt is mixed in, so equal key texts
            // always give equal AES keys.
            return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)),
                    "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec pbkdf2Key(String secret, byte[] salt) {
        requireKey(secret);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] key = factory.generateSecret(new PBEKeySpec(secret.toCharArray(), salt, PBKDF2_ITERATIONS, 256))
                    .getEncoded();
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void requireKey(String key) {
        // Null and empty fail; a key of only spaces passes.
        if (StringUtils.isEmpty(key)) {
            throw new IllegalArgumentException("key is empty");
        }
    }
}
