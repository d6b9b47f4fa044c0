/*
 * Builds connection settings for a tenant of a managed cluster in two shapes: one listing each
 * non-deleted server of the cluster as an address with its SQL port, and one aimed at a single
 * server picked by IP. Both start from baseProperties, which looks up the stored password for the
 * user and fills in cluster name and id, tenant name, compatibility mode and VPC. The public
 * methods then add the connection mode and the addresses before building. The tenant's cluster and
 * that cluster's server list must be non-null.
 */
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.enums.CompatibilityMode;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.config.ObSdkConfig;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Connect properties for a tenant of a managed cluster: the cluster's servers as addresses (each
 * with its SQL port), the cluster's VPC, the given user with the password stored for it.
 */
@Component
public class ConnectPropertiesBuilder {

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private ObSdkConfig obSdkConfig;

    /**
     * A null mode takes the configured one (ObSdkConfig).
     */
    public ConnectProperties buildConnectProperties(ObTenantEntity tenant, String dbUser, ConnectionMode mode) {
        ObClusterEntity cluster = tenant.getObCluster();
        // Deleted servers are dropped; if every server is deleted the list is empty and the
        // properties are still built with no addresses.
        List<ObServerAddr> addrList = cluster.getServers().stream()
                .filter(ObServerEntity::isNotDeleted)
                .map(s -> ObServerAddr.builder().address(s.getIp()).port(s.getSqlPort()).build())
                .toList();
        // Only the address list is set here, not the single address and port used by
        // buildSingleServerConnectProperties.
        return baseProperties(tenant, dbUser)
                .connectionMode(mode != null ? mode : obSdkConfig.getConnectionMode())
                .obsAddrList(addrList)
                .build();
    }

    /**
     * Straight to the one server with this IP in the tenant's cluster; NotFoundException when there
     * is none.
     */
    public ConnectProperties buildSingleServerConnectProperties(ObTenantEntity tenant, String dbUser, String svrIp) {
        ObClusterEntity cluster = tenant.getObCluster();
        // Only the first non-deleted server with a matching IP is taken, and svrIp must be
        // non-null since equals is called on it.
        ObServerEntity server = cluster.getServers().stream()
                .filter(ObServerEntity::isNotDeleted)
                .filter(s -> svrIp.equals(s.getIp()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "ObServer", svrIp));
        // The mode is fixed to DIRECT whatever ObSdkConfig holds, because the target is one server
        // given by address and port.
        return baseProperties(tenant, dbUser)
                .connectionMode(ConnectionMode.DIRECT)
                .address(server.getIp())
                .port(server.getSqlPort())
                .build();
    }

    private ConnectProperties.ConnectPropertiesBuilder baseProperties(ObTenantEntity tenant, String dbUser) {
        // The credential service is called on each build, so the password is looked up anew every
        // time connect properties are made.
        ObClusterEntity cluster = tenant.getObCluster();
        // on the cloud credentials are stored by cluster id, elsewhere by cluster name
        String password = propertyManager.isObCloud()
                ? credentialService.acquireObPassword(cluster.getId(), tenant.getName(), dbUser)
                : credentialService.acquireObPassword(cluster.getName(), tenant.getName(), dbUser);
        // Any tenant mode other than ORACLE, null included, gives MYSQL compatibility; a cluster
        // without a VPC gets a null VPC id.
        return ConnectProperties.builder()
                .clusterName(cluster.getName())
                .obClusterId(cluster.getObClusterId())
                .tenantName(tenant.getName())
                .username(dbUser)
                .password(password)
                .compatibilityMode(tenant.getMode() == TenantMode.ORACLE ? CompatibilityMode.ORACLE
                        : CompatibilityMode.MYSQL)
                .vpcId(cluster.getVpc() == null ? null : cluster.getVpc().getId());
    }
}
