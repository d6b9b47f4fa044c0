/*
 * Builds the JDBC-backed operator used to change passwords on one ObProxy server. It connects as
 * root@proxysys with the password that SystemOdpOperatorFactory resolves for the server's cluster,
 * using the configured JDBC timeouts. When the server's host belongs to a VPC in legal VPC mode,
 * the connection goes through a SOCKS proxy to the host's virtual address and uses the VPC
 * timeouts instead.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.compute.vpc.VpcService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obproxyops.OdpPasswordOperator;
import com.veldevel.ocp.obsdk.util.JdbcUtils;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.util.VirtualAddressUtils;

import jakarta.annotation.Resource;

import java.util.Properties;

import org.springframework.stereotype.Component;

@Component
public class OdpPasswordOperatorFactory {

    @Resource
    public PropertyManager propertyManager;

    @Resource
    public SystemOdpOperatorFactory systemOdpOperatorFactory;

    @Resource
    public HostDaoManager hostDaoManager;

    @Resource
    public VpcService vpcService;

    public OdpPasswordOperator createOperator(ObproxyServerEntity obproxyServer) {
        String password = systemOdpOperatorFactory.getPassword(
                obproxyServer.getCluster().getId());

        Properties properties = new Properties();
        properties.setProperty("user", "root@proxysys");
        properties.setProperty("password", password);
        properties.setProperty("connectTimeout",
                String.valueOf(propertyManager.getObproxyJdbcConnectTimeout()));
        properties.setProperty("socketTimeout",
                String.valueOf(propertyManager.getObproxyJdbcSocketTimeout()));

        Long hostId = obproxyServer.getHostId();
        // Only the host's VPC is needed from the host entity; the connection address itself starts
        // as the server's recorded IP.
        HostEntity hostEntity = hostDaoManager.findHostEntity(hostId);
        String hostAddress = obproxyServer.getIp();
        Long vpcId = hostEntity.getVpc().getId();

        // setProxyProperties runs after the default timeouts are set, so its VPC timeouts
        // overwrite them. The address then switches from the server IP to the virtual address
        // built from the VPC name.
        if (vpcService.checkLegalVpcMode(vpcId)) {
            setProxyProperties(properties);
            hostAddress = VirtualAddressUtils.getVirtualAddress(
                    vpcService.findVpcById(vpcId).getName(), hostAddress);
        }
        String url = JdbcUtils.getJdbcUrl(hostAddress, obproxyServer.getSqlPort(), "oceanbase", true);

        return new JdbcOdpPasswordOperator(url, properties);
    }

    /**
     * Points the driver at the configured SOCKS proxy host and port and replaces both timeouts
     * with the VPC values.
     */
    private void setProxyProperties(Properties properties) {
        properties.setProperty("socksProxyHost", propertyManager.getIcHostAddress());
        properties.setProperty("socksProxyPort", String.valueOf(propertyManager.getIcSocksPort()));
        properties.setProperty("connectTimeout", String.valueOf(
                propertyManager.getObproxyVpcJdbcConnectTimeout()));
        properties.setProperty("socketTimeout", String.valueOf(
                propertyManager.getObproxyVpcJdbcSocketTimeout()));
    }

}
