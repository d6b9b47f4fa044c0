/*
 * Checks, when VPC mode is enabled, that the IC server and each non-system VPC can be reached, by
 * publishing health metrics through VpcMetricCollectHelper. A fresh HTTP client is built for each
 * run. It is used first for the IC server check and then for the VPC check against the same host
 * and web port. It is closed in a finally block even if a check throws.
 */
package com.veldevel.ocp.service.task.business.vpc;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.vpc.VpcService;
import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.config.Configuration;
import com.veldevel.ocp.executor.config.ExecutorConfigurations;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;

import lombok.extern.slf4j.Slf4j;

import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClientBuilder;

@Slf4j
public class CheckVpcConnectTask {

    public void run() {
        PropertyManager propertyManager = BeanUtils.getBean(PropertyManager.class);
        // With VPC mode off, the task returns before any lookup is made or any client is created.
        if (!propertyManager.isVpcModeEnabled()) {
            return;
        }
        log.info("begin to check vpc and ic-server connect");
        VpcService vpcService = BeanUtils.getBean(VpcService.class);

        List<Vpc> vpcList = vpcService.findAll();
        // The system VPC is excluded, so it never gets a vpc_network_health line.
        vpcList = vpcList.stream()
            .filter(vpc -> !OcpConstant.SYSTEM_VPC_ID.equals(vpc.getId()))
            .collect(Collectors.toList());

        Client client = buildClient();
        try {
            String icHostAddress = propertyManager.getIcHostAddress();
            Integer icWebPort = propertyManager.getIcWebPort();
            VpcMetricCollectHelper.collectIcServerHealthMetric(client, icHostAddress, icWebPort);
            VpcMetricCollectHelper.collectVpcHealthMetric(client, icHostAddress, icWebPort, vpcList);
            log.info("success to check vpc and ic-server connect");
        } finally {
            client.close();
        }
    }

    /**
     * Builds a Jersey client with connect and read timeouts from the executor configuration, the
     * Apache connector, and a Jackson provider on the shared ObjectMapper, so JSON responses can
     * be read into typed objects.
     */
    private Client buildClient() {
        final ClientConfig clientConfig = new ClientConfig();
        Configuration configuration = ExecutorConfigurations.getConfiguration();
        clientConfig.property(ClientProperties.CONNECT_TIMEOUT, configuration.getHttpConnectTimeout());
        clientConfig.property(ClientProperties.READ_TIMEOUT, configuration.getHttpReadTimeout());
        clientConfig.connectorProvider(new ApacheConnectorProvider());
        clientConfig.register(new JacksonJsonProvider(JsonUtils.OBJECT_MAPPER));
        return JerseyClientBuilder.createClient(clientConfig);
    }

}
