/*
 * Checks, when VPC mode is enabled, whether the ic server and every non-system VPC can be reached,
 * and publishes health metrics for them. run builds one Jersey client with the executor's HTTP
 * timeouts, an Apache connector and a Jackson JSON provider. It passes that client to the two
 * VpcMetricCollectHelper checks, ic server first, and closes it in a finally block whether or not
 * the checks throw.
 */
package com.veldevel.ocp.service.job.vpc;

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
public class CheckVpcConnectJob {

    public void run() {
        PropertyManager propertyManager = BeanUtils.getBean(PropertyManager.class);
        // Returns before any VPC lookup or HTTP work when VPC mode is off, so the job does nothing
        // in that case.
        if (!propertyManager.isVpcModeEnabled()) {
            return;
        }

        log.info("begin to check vpc and ic-server connect");

        VpcService vpcService = BeanUtils.getBean(VpcService.class);
        List<Vpc> vpcList = vpcService.findAll();
        // 系统 VPC 不参与VPC心跳检查
        vpcList = vpcList.stream()
                .filter(vpc -> !OcpConstant.SYSTEM_VPC_ID.equals(vpc.getId()))
                .collect(Collectors.toList());

        // The client is built once and shared by both checks; the finally below closes it even
        // when the VPC check throws.
        Client client = buildClient();
        try {
            String icHostAddress = propertyManager.getIcHostAddress();
            Integer icWebPort = propertyManager.getIcWebPort();
            // 检查 ic-server 连通性
            VpcMetricCollectHelper.collectIcServerHealthMetric(client, icHostAddress, icWebPort);
            // 检查 VPC 网络通性
            VpcMetricCollectHelper.collectVpcHealthMetric(client, icHostAddress, icWebPort, vpcList);
            // Reached only if the VPC check did not throw; the ic server check catches its own
            // request failures and publishes a 0 sample instead.
            log.info("success to check vpc and ic-server connect");
        } finally {
            client.close();
        }
    }

    /**
     * 初始化jersey客户端，并注册必要的序列化组件
     */
    private Client buildClient() {
        ClientConfig clientConfig = new ClientConfig();

        Configuration configuration = ExecutorConfigurations.getConfiguration();
        // Both timeouts come from the executor configuration, so each health request is bounded by
        // those values.
        clientConfig.property(ClientProperties.CONNECT_TIMEOUT, configuration.getHttpConnectTimeout());
        clientConfig.property(ClientProperties.READ_TIMEOUT, configuration.getHttpReadTimeout());
        clientConfig.connectorProvider(new ApacheConnectorProvider());
        // The Jackson provider with the shared ObjectMapper lets the helper read the agent list as
        // typed objects through GenericType.
        clientConfig.register(new JacksonJsonProvider(JsonUtils.OBJECT_MAPPER));

        return JerseyClientBuilder.createClient(clientConfig);
    }

}
