/*
 * Holds two immutable TextEncryptor instances, built once when the class loads and handed out by
 * the factory methods. Each encrypts by turning the text into UTF-8 bytes, transforming them and
 * Base64-encoding the result; decrypt reverses those steps in the opposite order. Null passes
 * through both directions as null.
 */
package com.veldevel.ocp.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The text encryptors for stored secrets. Both are deterministic (the same text always gives the
 * same result) and map null to null.
 */
public final class Encryptors {

    private static final TextEncryptor CAESAR_BASE64 = new CaesarBase64Encryptor();
    private static final TextEncryptor OCP_LEGACY = new AesEncryptor("ocp-legacy-text-encryptor-key");

    private Encryptors() {}

    /**
     * Shifts every UTF-8 byte by a fixed amount and writes the result in Base64. This hides a
     * value from a casual look only; it is no protection against anyone who knows the scheme.
     */
    public static TextEncryptor caesarBase64() {
        return CAESAR_BASE64;
    }

    /**
     * AES-128/CBC with a key and IV derived from a fixed passphrase; the result is Base64.
     */
    public static TextEncryptor ocpLegacy() {
        return OCP_LEGACY;
    }

    private static class CaesarBase64Encryptor implements TextEncryptor {
        /**
         * Decrypt shifts by -7, which undoes the +7 because byte arithmetic wraps modulo 256: 0xFC
         * + 7 wraps to 0x03, and 0x03 - 7 wraps back to 0xFC.
         */
        private static final int SHIFT = 7;

        @Override
        public String encrypt(String text) {
            if (text == null) {
                return null;
            }
            return Base64.getEncoder().encodeToString(shift(text.getBytes(StandardCharsets.UTF_8), SHIFT));
        }

        @Override
        public String decrypt(String encryptedText) {
            if (encryptedText == null) {
                return null;
            }
            // Text that is not valid Base64 makes the decoder throw IllegalArgumentException
            // before any shift is done.
            return new String(shift(Base64.getDecoder().decode(encryptedText), -SHIFT), StandardCharsets.UTF_8);
        }

        private static byte[] shift(byte[] bytes, int by) {
            byte[] out = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                // The cast drops the overflow bits, so each byte value maps to exactly one shifted
                // value and the shift can be reversed.
                out[i] = (byte) (bytes[i] + by);
            }
            return out;
        }
    }

    private static class AesEncryptor implements TextEncryptor {
        private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
        private final SecretKeySpec key;
        private final IvParameterSpec iv;

        AesEncryptor(String passphrase) {
            try {
                // Hashing the passphrase gives 32 bytes. The first 16 become the AES-128 key and
                // the last 16 the IV, so one passphrase always yields the same key and IV.
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(passphrase.getBytes(StandardCharsets.UTF_8));
                this.key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
                this.iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
            } catch (GeneralSecurityException e) {
                // Every Java platform must support SHA-256, so this is reached only on a broken
                // runtime.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String encrypt(String text) {
            if (text == null) {
                return null;
            }
            return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public String decrypt(String encryptedText) {
            if (encryptedText == null) {
                return null;
            }
            return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encryptedText)),
                    StandardCharsets.UTF_8);
        }

        private byte[] run(int mode, byte[] input) {
            try {
                // A new Cipher is created for each call, because Cipher instances keep state and
                // cannot be shared between threads.
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(mode, key, iv);
                // Decrypting text that was made with another key, or that is truncated, typically
                // fails with BadPaddingException or IllegalBlockSizeException. It is rethrown as
                // IllegalStateException that names the direction.
                return cipher.doFinal(input);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Failed to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt")
                        + " text", e);
            }
        }
    }
}
