/*
 * Rejects write requests while the server is in read-only mode. When the distributed server
 * manager reports read-only, only GET requests pass, and any other method, HEAD and OPTIONS
 * included, throws an unsupported-operation error before the handler runs.
 */
package com.veldevel.ocp.service.common;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class ReadOnlyModeInterceptor implements HandlerInterceptor {

    @Autowired
    private DistributedServerManager distributedServerManager;
    private static final String HTTP_REQUEST_GET = "GET";

    @Override
    public boolean preHandle(
            HttpServletRequest request,
            HttpServletResponse response,
            Object handler) {
        if (!distributedServerManager.isReadOnly()) {
            return true;
        }
        final String method = request.getMethod();
        // The method name is compared ignoring case, so a lowercase "get" also passes.
        if (!StringUtils.equalsIgnoreCase(method, HTTP_REQUEST_GET)) {
            throw new UnexpectedException(ErrorCodes.COMMON_OPERATION_UNSUPPORTED);
        }
        return true;
    }

}
