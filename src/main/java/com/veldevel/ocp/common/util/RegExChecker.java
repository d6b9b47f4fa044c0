package com.veldevel.ocp.common.util;

import java.util.regex.Pattern;

/**
 * Format rules for user names and passwords.
 */
public final class RegExChecker {

    /**
     * Starts with a letter, then letters, digits or underscores; 4 to 48 characters in all.
     */
    private static final Pattern USERNAME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{3,47}$");

    static final String PASSWORD_SPECIAL_CHARS = "~!@#%^&*_-+=|(){}[]:;,.?/";

    /**
     * 8 to 32 characters of letters, digits and PASSWORD_SPECIAL_CHARS.
     */
    private static final Pattern PASSWORD_CHARS =
            Pattern.compile("^[a-zA-Z0-9" + Pattern.quote(PASSWORD_SPECIAL_CHARS) + "]{8,32}$");

    private RegExChecker() {}

    public static boolean checkUsername(String username) {
        return username != null && USERNAME.matcher(username).matches();
    }

    /**
     * The password must use only allowed characters and hold at least one upper-case letter, one
     * lower-case letter, one digit and one special character.
     */
    public static boolean checkOcpPassword(String password) {
        if (password == null || !PASSWORD_CHARS.matcher(password).matches()) {
            return false;
        }
        return password.chars().anyMatch(Character::isUpperCase)
                && password.chars().anyMatch(Character::isLowerCase)
                && password.chars().anyMatch(Character::isDigit)
                && password.chars().anyMatch(c -> PASSWORD_SPECIAL_CHARS.indexOf(c) >= 0);
    }
}
