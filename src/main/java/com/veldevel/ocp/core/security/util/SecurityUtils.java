/*
 * Reads the Authentication that SecurityContextHolder holds for the current thread and narrows its
 * principal first to UserDetails, then to AuthenticatedUser. Every lookup yields an empty Optional
 * or false when no such user is present. hasAction is the shared check of an action group key
 * against a user's authorities.
 */
package com.veldevel.ocp.core.security.util;

import com.veldevel.ocp.core.security.model.AuthenticatedUser;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Reads the user of the current thread from Spring Security's context.
 */
public final class SecurityUtils {

    /**
     * Action group key of full administrators: every action on every resource.
     */
    public static final String ADMIN_ACTION = "ADMIN";
    /**
     * Action group key of read-only administrators: every READ action on every resource.
     */
    public static final String ADMIN_VIEWER_ACTION = "ADMIN_VIEWER";

    private SecurityUtils() {
    }

    public static Optional<UserDetails> getCurrentUserDetails() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A missing authentication or a principal of any non-UserDetails type gives an empty
        // result.
        if (authentication != null && authentication.getPrincipal() instanceof UserDetails) {
            return Optional.of((UserDetails) authentication.getPrincipal());
        }
        return Optional.empty();
    }

    public static Optional<AuthenticatedUser> getCurrentUser() {
        // A UserDetails of another class also gives empty, so callers such as ResourceFilterHelper
        // treat it like no login.
        return getCurrentUserDetails().filter(AuthenticatedUser.class::isInstance).map(AuthenticatedUser.class::cast);
    }

    public static Optional<Long> getCurrentUserId() {
        return getCurrentUser().map(AuthenticatedUser::getId);
    }

    public static boolean containsAdminAction() {
        return getCurrentUser().map(user -> hasAction(user, ADMIN_ACTION)).orElse(false);
    }

    public static boolean containsAdminViewerAction() {
        return getCurrentUser().map(user -> hasAction(user, ADMIN_VIEWER_ACTION)).orElse(false);
    }

    /**
     * Package-private so ResourceFilterHelper can share it. It compares exact text against each
     * authority, and AuthenticatedUser builds those authorities from its roles' action group keys.
     */
    static boolean hasAction(AuthenticatedUser user, String actionGroupKey) {
        return user.getAuthorities().stream().anyMatch(a -> actionGroupKey.equals(a.getAuthority()));
    }
}
