/*
 * Turns HTTP probes of the IC server into health metric lines published on the per-second channel.
 * One method fetches the plain /ok endpoint and emits ic_server_health as 1.0 or 0.0, publishing
 * 0.0 when the request itself fails. The other fetches the agent list, indexes the agents by
 * cluster id, and emits one vpc_network_health line per given VPC. That line is 1.0 when the VPC
 * name appears among those ids. Both methods use the caller's client and do not close it.
 */
package com.veldevel.ocp.service.task.business.vpc;

import com.google.gson.reflect.TypeToken;
import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.compute.vpc.model.IcServerResponse;
import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.compute.vpc.model.VpcAgentInfo;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.service.task.util.Beans;

import java.lang.reflect.Type;
import java.time.OffsetDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class VpcMetricCollectHelper {
    private static final String IC_HEALTH_CHECK_URL_TPL = "http://%s:%s/ok";
    private static final String VPC_HEALTH_CHECK_URL_TPL = "http://%s:%s/api/v1/clusters/all/agents";
    /**
     * Compared ignoring case, so a body of "OK" counts as healthy, while any extra text such as a
     * trailing newline does not.
     */
    private static final String IC_HEALTH_PLAIN_RESULT = "ok";

    private static final String KEY_IC_SERVER_ADDRESS = "ic_server_address";
    private static final String KEY_IC_SERVER_PORT = "ic_server_port";
    private static final String KEY_VPC_NAME = "vpc_name";
    private static final String KEY_VPC_DESCRIPTION = "vpc_description";
    /**
     * Label key for this OCP server's local IP, which lets lines from different OCP servers
     * probing the same IC server be told apart.
     */
    private static final String KET_OCP_ADDRESS = "ocp_address";
    private static final String METRIC_IC_SERVER_HEALTH = "ic_server_health";
    private static final String METRIC_VPC_NETWORK_HEALTH = "vpc_network_health";

    public static void collectIcServerHealthMetric(Client client, String hostAddress, Integer port) {
        String url = String.format(IC_HEALTH_CHECK_URL_TPL, hostAddress, port);
        MetricLabels metricLabels = new MetricLabels();
        metricLabels.put("app", "OCP");
        metricLabels.put(KEY_IC_SERVER_ADDRESS, hostAddress);
        metricLabels.put(KEY_IC_SERVER_PORT, String.valueOf(port));
        metricLabels.put(KET_OCP_ADDRESS, HostUtils.getLocalIp());
        long collectTime = OffsetDateTime.now().toEpochSecond();

        MetricLine metricLine;
        try {
            String res = client.target(url)
                .request(MediaType.TEXT_PLAIN_TYPE)
                .get(String.class);

            boolean ok = IC_HEALTH_PLAIN_RESULT.equalsIgnoreCase(res);
            metricLine = new MetricLine(METRIC_IC_SERVER_HEALTH, metricLabels, ok ? 1.0 : 0.0, collectTime);
        } catch (Exception ex) {
            log.error("failed to check inter-connector server connect, reason:{}, cause:{}", ex.getMessage(),
                ex.getCause());
            // A request failure is published as 0.0 rather than skipped, so the series keeps a
            // point for each run.
            metricLine = new MetricLine(METRIC_IC_SERVER_HEALTH, metricLabels, 0.0, collectTime);
        }
        Beans.metricPublishService().publishSecond(metricLine);
        log.info("success to collect ic server health metric, metric:{}", metricLine);
    }

    public static void collectVpcHealthMetric(Client client,
        String hostAddress,
        Integer port,
        List<Vpc> vpcList) {
        String url = String.format(VPC_HEALTH_CHECK_URL_TPL, hostAddress, port);
        try {
            // The generic response type IcServerResponse<List<VpcAgentInfo>> is built at runtime
            // and wrapped in a GenericType, because a class literal cannot carry type arguments.
            Type listType = TypeToken.getParameterized(List.class, VpcAgentInfo.class).getType();
            Type type = TypeToken.getParameterized(IcServerResponse.class, listType).getType();

            IcServerResponse<List<VpcAgentInfo>> response = (IcServerResponse<List<VpcAgentInfo>>) client.target(url)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .get(new GenericType(type));

            // If this check on response.isSuccess() throws, control passes to the catch below and
            // no VPC lines are published.
            ExceptionUtils.unExpected(response.isSuccess(), ErrorCodes.COMMON_UNEXPECTED,
                "get vpc info failed", response);
            log.info("success to get vpc agent info from ic server, response:{}", response);

            List<VpcAgentInfo> vpcAgentInfoList = response.getData();
            // Collectors.toMap throws IllegalStateException if two agents share a cluster id,
            // which likewise ends in the catch block.
            Map<String, VpcAgentInfo> healthVpcMap = vpcAgentInfoList.stream()
                .collect(Collectors.toMap(VpcAgentInfo::getClusterId, vpcAgent -> vpcAgent));

            List<MetricLine> metricLines = new LinkedList<>();
            long collectTime = OffsetDateTime.now().toEpochSecond();
            // Lines are built for the VPCs passed in, not for the agents returned, so a VPC with
            // no agent still gets a 0.0 line.
            vpcList.forEach(vpc -> metricLines.add(buildVpcHealthMetric(vpc, healthVpcMap, collectTime)));
            Beans.metricPublishService().publishSecond(metricLines);
        } catch (Exception ex) {
            log.error("failed to check VPC connect, reason:{}, cause:{}", ex.getMessage(), ex.getCause());
            ExceptionUtils.unExpected(false,
                ErrorCodes.COMMON_UNEXPECTED, ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Matches the VPC's name against agent cluster ids: a VPC named vpc-a gets 1.0 only if some
     * agent's clusterId is exactly vpc-a, otherwise it gets 0.0 and a warning is logged.
     */
    private static MetricLine buildVpcHealthMetric(Vpc vpc,
        Map<String, VpcAgentInfo> healthVpcMap, long collectTime) {
        String vpcName = vpc.getName();
        MetricLabels metricLabels = new MetricLabels();
        metricLabels.put("app", "OCP");
        metricLabels.put(KEY_VPC_NAME, vpcName);
        metricLabels.put(KEY_VPC_DESCRIPTION, vpc.getDescription());
        if (healthVpcMap.containsKey(vpcName)) {
            return new MetricLine(METRIC_VPC_NETWORK_HEALTH, metricLabels, 1.0, collectTime);
        } else {
            log.warn("vpc:{} is not connectable!", vpcName);
            return new MetricLine(METRIC_VPC_NETWORK_HEALTH, metricLabels, 0.0, collectTime);
        }
    }
}
