/*
 * Registers the read-only mode interceptor with Spring MVC. No path patterns are added, so it
 * applies to every mapped path, and it sits among other interceptors in the order of registration.
 */
package com.veldevel.ocp.service.common;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Puts the read-only mode check in front of every handler.
 */
@Configuration
public class WebMvcConfiguration implements WebMvcConfigurer {

    @Autowired
    private ReadOnlyModeInterceptor readOnlyModeInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(readOnlyModeInterceptor);
    }
}
