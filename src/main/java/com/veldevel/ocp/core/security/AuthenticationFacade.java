/*
 * Reads the user from SecurityUtils and the client address from the Spring request context bound
 * to this thread.
 */
package com.veldevel.ocp.core.security;

import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.util.SecurityUtils;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The current user and client of this thread. Outside a login (system work) user name, id and
 * client ip are null.
 */
@Component
public class AuthenticationFacade {

    public String currentUserName() {
        return SecurityUtils.getCurrentUserDetails().map(u -> u.getUsername()).orElse(null);
    }

    public Long currentUserId() {
        return SecurityUtils.getCurrentUser().map(AuthenticatedUser::getId).orElse(null);
    }

    public Long currentOrganizationId() {
        return SecurityUtils.getCurrentUser().map(AuthenticatedUser::getOrganizationId).orElse(null);
    }

    public String clientIp() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // No request is bound on background threads, and a non-servlet binding has no
        // HttpServletRequest; both give null.
        if (!(attributes instanceof ServletRequestAttributes)) {
            return null;
        }
        HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
        // The address of the direct peer; behind a proxy this is the proxy, since no forwarding
        // header is read.
        return request.getRemoteAddr();
    }
}
