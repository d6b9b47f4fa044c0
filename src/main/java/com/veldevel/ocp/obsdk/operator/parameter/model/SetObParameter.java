package com.veldevel.ocp.obsdk.operator.parameter.model;

import lombok.Builder;
import lombok.Data;

/**
 * A parameter to set. For a tenant parameter, tenant names the tenant, or "all" for every tenant.
 */
@Data
@Builder
public class SetObParameter {

    private String name;
    private String value;
    private String tenant;

    /**
     * Server names the one server ("ip:port") a cluster parameter is set on; null for all.
     */
    private String server;

    public static SetObParameter serverScope(String server, String name, String value) {
        return SetObParameter.builder().server(server).name(name).value(value).build();
    }
}
