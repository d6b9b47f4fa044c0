/*
 * Standard Base64 encoding and decoding with the JDK's basic codec; text that is not valid Base64
 * makes decoding throw IllegalArgumentException.
 */
package com.veldevel.ocp.common.encode;

import java.util.Base64;

public final class EncodeUtils {

    private EncodeUtils() {}

    public static String base64EncodeToString(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] base64DecodeFromString(String text) {
        return Base64.getDecoder().decode(text);
    }
}
