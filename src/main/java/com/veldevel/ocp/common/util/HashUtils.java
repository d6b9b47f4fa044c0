/*
 * Each public hash passes its algorithm name to one helper, which makes a new MessageDigest for
 * every call, so the calls share no state.
 */
package com.veldevel.ocp.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Digests of UTF-8 text as lower-case hex.
 */
public final class HashUtils {

    private HashUtils() {}

    public static String sha1(String text) {
        return digest("SHA-1", text);
    }

    public static String md5(String text) {
        return digest("MD5", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // A null text throws NullPointerException here. MD5 yields 16 bytes (32 hex
            // characters) and SHA-1 yields 20 bytes (40 hex characters).
            return HexFormat.of().formatHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support both algorithms used here, so the checked exception
            // is only turned into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
