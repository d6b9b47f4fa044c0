package com.veldevel.ocp.service.util;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The HTTP request of the current thread.
 */
public class RequestContextUtils {

    /**
     * The full URL of the current request (scheme://host[:port]/path), or null outside a request.
     */
    public static String getCurrentRequestUrl() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes)) {
            return null;
        }
        HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
        return request.getRequestURL().toString();
    }
}
