/*
 * Creates OdpOperator instances that log into an ObProxy server as root in tenant proxysys, and
 * checks each connection before returning it. Every overload ends in the ip/port/password/vpcId
 * variant. The server-id and entity variants resolve the host and cluster. The cluster variant
 * resolves the password through getPassword, which prefers the first ODP credential stored under
 * the cluster name and falls back to the decrypted configured default. tryToCreateOdpOperator
 * skips that lookup, tries the default password, then an empty one. Hosts in legal VPC mode are
 * reached through a SOCKS proxy at a virtual address.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.vpc.VpcService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.odpsdk.ConnectProperties;
import com.veldevel.ocp.odpsdk.OdpJdbcOperator;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.util.VirtualAddressUtils;

import java.util.List;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SystemOdpOperatorFactory {

    @Autowired
    private ObproxyDaoManager obproxyDaoManager;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private HostServiceManager hostServiceManager;

    @Autowired
    private ObproxySysUserService obproxySysUserService;

    @Autowired
    private VpcService vpcService;

    @Autowired
    private CredentialService credentialService;

    public OdpOperator createOdpOperator(Long serverId) {
        // Loads the server through nullSafeGetServer and delegates to the entity overload.
        ObproxyServerEntity serverEntity = obproxyDaoManager.nullSafeGetServer(serverId);
        return createOdpOperator(serverEntity);
    }

    public OdpOperator createOdpOperator(ObproxyServerEntity serverEntity) {
        // Connects to the host's inner IP rather than the server's recorded IP, using the password
        // stored for the server's cluster.
        HostEntity hostEntity = hostServiceManager.nullSafeGet(serverEntity.getHostId());
        return createOdpOperator(serverEntity.getCluster().getId(), hostEntity, serverEntity.getSqlPort());
    }

    public OdpOperator tryToCreateOdpOperator(Long serverId) {
        ObproxyServerEntity serverEntity = obproxyDaoManager.nullSafeGetServer(serverId);
        return tryToCreateOdpOperator(serverEntity);
    }

    /**
     * Any exception from the default-password attempt, including a failed connection check,
     * triggers one retry with an empty password. A failure of that retry propagates to the caller.
     * The log line shows the server's IP, while both attempts connect to the host's inner IP.
     */
    public OdpOperator tryToCreateOdpOperator(ObproxyServerEntity serverEntity) {
        HostEntity hostEntity = hostServiceManager.nullSafeGet(serverEntity.getHostId());
        OdpOperator odpOperator;
        try {
            log.info("try to use default password connect {}:{}",
                    serverEntity.getIp(), serverEntity.getSqlPort());
            odpOperator = createOdpOperator(hostEntity.getInnerIpAddress(),
                    serverEntity.getSqlPort(), getDefaultPassword(),
                    hostEntity.getVpc().getId());
        } catch (Exception e) {
            log.info("default password can not connect, try to use empty password");
            odpOperator = createOdpOperator(hostEntity.getInnerIpAddress(),
                    serverEntity.getSqlPort(), "",
                    hostEntity.getVpc().getId());
        }
        return odpOperator;
    }

    public OdpOperator createOdpOperator(Long obproxyClusterId, HostEntity hostEntity, Integer port) {
        return createOdpOperator(hostEntity.getInnerIpAddress(), port, getPassword(obproxyClusterId),
                hostEntity.getVpc().getId());
    }

    /**
     * Opens the operator and calls checkConnection before returning, so an unreachable server or a
     * wrong password fails here rather than on first use. The logged address is the original IP
     * even when the virtual address is used.
     */
    public OdpOperator createOdpOperator(String ip, Integer port, String password, Long vpcId) {
        Properties properties = createDefaultProperties();
        String hostAddress = ip;
        if (vpcService.checkLegalVpcMode(vpcId)) {
            setProxyProperties(properties);
            hostAddress = VirtualAddressUtils.getVirtualAddress(
                    vpcService.findVpcById(vpcId).getName(), ip);
        }

        ConnectProperties connectProperties = ConnectProperties.builder()
                .address(hostAddress)
                .port(port)
                .username("root")
                .tenantName("proxysys")
                .password(password)
                .build();
        log.info("connect obproxy {} {}", ip, port);
        OdpOperator odpOperator = new OdpJdbcOperator(connectProperties, properties);
        odpOperator.checkConnection();
        return odpOperator;
    }

    /**
     * Adds the SOCKS proxy host and port and overwrites the default timeouts with the VPC ones, so
     * it must run after createDefaultProperties.
     */
    private Properties setProxyProperties(Properties properties) {
        properties.setProperty("socksProxyHost", propertyManager.getIcHostAddress());
        properties.setProperty("socksProxyPort", String.valueOf(propertyManager.getIcSocksPort()));
        properties.setProperty("connectTimeout", String.valueOf(propertyManager.getObproxyVpcJdbcConnectTimeout()));
        properties.setProperty("socketTimeout", String.valueOf(propertyManager.getObproxyVpcJdbcSocketTimeout()));
        return properties;
    }

    private Properties createDefaultProperties() {
        Properties properties = new Properties();
        properties.setProperty("connectTimeout", String.valueOf(propertyManager.getObproxyJdbcConnectTimeout()));
        properties.setProperty("socketTimeout", String.valueOf(propertyManager.getObproxyJdbcSocketTimeout()));
        return properties;
    }

    /**
     * A null cluster id yields the default password. Otherwise the cluster must exist, and its ODP
     * credentials are searched by cluster name. The first result's JDBC secret password is used.
     * When none is found, the default password is returned.
     */
    public String getPassword(Long obproxyClusterId) {
        if (obproxyClusterId == null) {
            return getDefaultPassword();
        }
        ObproxyClusterEntity cluster = obproxyDaoManager.nullSafeGetCluster(obproxyClusterId);
        List<Credential> credentials =
                credentialService.listCredentials(SearchCredentialParam.odp(cluster.getName()));

        if (CollectionUtils.isEmpty(credentials)) {
            log.info("failed to obtain password, return default password");
            return getDefaultPassword();
        } else {
            return credentials.get(0).getObJdbcSecret().getPassword();
        }
    }

    /**
     * Decrypts the configured root default password with the legacy encryptor on every call.
     */
    public String getDefaultPassword() {
        return Encryptors.ocpLegacy().decrypt(propertyManager.getOdpRootDefaultPassword());
    }

}
