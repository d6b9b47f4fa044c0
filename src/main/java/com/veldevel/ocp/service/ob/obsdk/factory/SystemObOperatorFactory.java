package com.veldevel.ocp.service.ob.obsdk.factory;

import org.springframework.stereotype.Component;

/**
 * Operators for the server's own background work (checks, monitoring): connected as the sys
 * tenant's monitor user.
 */
@Component
public class SystemObOperatorFactory extends AbstractObOperatorFactory {

    private static final String MONITOR_USER = "ocp_monitor";

    @Override
    public String getDbUser() {
        return MONITOR_USER;
    }
}
