package com.veldevel.ocp.common.encrypt;

/**
 * Reversible encryption of text: decrypt(encrypt(text)) gives text back.
 */
public interface TextEncryptor {

    String encrypt(String text);

    String decrypt(String encryptedText);
}
