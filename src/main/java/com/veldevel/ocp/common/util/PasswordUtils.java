package com.veldevel.ocp.common.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Random passwords that satisfy {@link RegExChecker#checkOcpPassword(String)}, and escaping of
 * passwords for the MySQL command line.
 */
public final class PasswordUtils {

    private static final int LENGTH = 16;
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String DIGITS = "0123456789";
    /**
     * Specials that need no quoting in a shell word, a URL user-info or a SQL string.
     */
    private static final String COMMON_SPECIALS = "!@#%^*_-+=.";
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordUtils() {}

    /**
     * Uses all specials of the password rule; none of them is a quote character.
     */
    public static String generateRandomPasswordWithoutQuote() {
        return generate(RegExChecker.PASSWORD_SPECIAL_CHARS);
    }

    public static String generateRandomCommonPassword() {
        return generate(COMMON_SPECIALS);
    }

    /**
     * Puts a backslash before backslashes and quotes, so "a'b" becomes "a\'b". Null stays null.
     */
    public static String escapeMysqlCmdLine(String password) {
        if (password == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(password.length());
        for (char c : password.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"' || c == '`') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String generate(String specials) {
        String all = UPPER + LOWER + DIGITS + specials;
        List<Character> chars = new ArrayList<>(LENGTH);
        // one of each class first, so every password meets the rule
        for (String group : new String[] {UPPER, LOWER, DIGITS, specials}) {
            chars.add(randomChar(group));
        }
        while (chars.size() < LENGTH) {
            chars.add(randomChar(all));
        }
        Collections.shuffle(chars, RANDOM);
        StringBuilder sb = new StringBuilder(LENGTH);
        chars.forEach(sb::append);
        return sb.toString();
    }

    private static char randomChar(String from) {
        return from.charAt(RANDOM.nextInt(from.length()));
    }
}
