package com.veldevel.ocp.core.security.util;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * BCrypt encoder for user passwords; an empty or missing stored hash matches no password.
 */
public class CustomBCryptPasswordEncoder extends BCryptPasswordEncoder {

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        if (rawPassword == null || encodedPassword == null || encodedPassword.isEmpty()) {
            return false;
        }
        return super.matches(rawPassword, encodedPassword);
    }
}
