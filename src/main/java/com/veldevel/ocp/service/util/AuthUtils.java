package com.veldevel.ocp.service.util;

import java.util.Collections;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public final class AuthUtils {

    private AuthUtils() {}

    /**
     * Work on this thread from now on runs as the named user, e.g. "system" for background work.
     */
    public static void asUser(String username) {
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(
                new UsernamePasswordAuthenticationToken(username, null, Collections.emptyList()));
        SecurityContextHolder.setContext(context);
    }
}
