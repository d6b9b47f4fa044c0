/*
 * Supplies the keywords the health-check status reply uses for the available and unavailable
 * cases, read from refresh-scoped properties.
 */
package com.veldevel.ocp.service.healthcheck;

import com.veldevel.ocp.common.util.StringUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@RefreshScope
@Component
public class HealthCheckProperties {
    private static final String AVAILABLE = "okay";
    private static final String UNAVAILABLE = "bad";

    @Value("${ocp.health-check.status.available-keyword:okay}")
    private String availableKeyword;

    @Value("${ocp.health-check.status.unavailable-keyword:bad}")
    private String unavailableKeyword;

    public String getAvailableKeyword() {
        // Besides the placeholder default, the constant also covers a property that is set but
        // empty, so an explicitly empty setting still yields okay.
        return StringUtils.isEmpty(availableKeyword) ? AVAILABLE : availableKeyword;
    }

    public String getUnavailableKeyword() {
        return StringUtils.isEmpty(unavailableKeyword) ? UNAVAILABLE : unavailableKeyword;
    }

}
