package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.obops.cluster.McObClusterAdapter;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.service.ob.obsdk.factory.ConnectPropertiesBuilder;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Connect properties for clusters and tenants that a management instance manages; here always this
 * server, so the passwords come from its own credentials.
 */
@Component
@RequiredArgsConstructor
public class McConnectPropertiesBuilder {

    private final McObClusterAdapter mcObClusterAdapter;
    private final TenantDaoManager tenantDaoManager;
    private final ConnectPropertiesBuilder connectPropertiesBuilder;

    /**
     * The sys tenant of the primary cluster of that name, reached through the given servers, as the
     * given user with the password stored for it.
     */
    public ConnectProperties buildSysConnectProperties(String clusterName, String username,
            List<ObServerAddr> serverAddrs) {
        return ConnectProperties.builder()
                .connectionMode(ConnectionMode.DIRECT)
                .obsAddrList(serverAddrs)
                .clusterName(clusterName)
                .tenantName("sys")
                .username(username)
                .password(mcObClusterAdapter.getPrimaryClusterSysPassword(clusterName, username))
                .build();
    }

    /**
     * The tenant as its super user (root, or SYS in Oracle mode).
     */
    public ConnectProperties buildTenantConnectProperties(Long ocpClusterId, Long tenantId) {
        var tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        return connectPropertiesBuilder.buildConnectProperties(tenant, tenant.getMode().getSuperUser(), null);
    }
}
