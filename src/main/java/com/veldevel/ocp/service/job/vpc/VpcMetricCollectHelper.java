/*
 * Turns reachability checks against the ic server into metric lines passed to publishSecond.
 * collectIcServerHealthMetric reads a plain-text endpoint and emits a single ic_server_health
 * line, 1 or 0, catching failures of the request itself. collectVpcHealthMetric reads the agent
 * list, indexes it by cluster id, and emits one vpc_network_health line per given VPC, 1 when the
 * VPC's name is among those ids. Failures there are logged and passed to ExceptionUtils. All lines
 * carry app=OCP plus labels for their target.
 */
package com.veldevel.ocp.service.job.vpc;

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
     * Health passes only if the /ok body equals this text ignoring case; for example "OK" counts
     * as healthy, but "ok\n" does not.
     */
    private static final String IC_HEALTH_PLAIN_RESULT = "ok";

    private static final String KEY_IC_SERVER_ADDRESS = "ic_server_address";

    private static final String KEY_IC_SERVER_PORT = "ic_server_port";

    private static final String KEY_VPC_NAME = "vpc_name";

    private static final String KEY_VPC_DESCRIPTION = "vpc_description";

    private static final String KET_OCP_ADDRESS = "ocp_address";

    private static final String METRIC_IC_SERVER_HEALTH = "ic_server_health";

    private static final String METRIC_VPC_NETWORK_HEALTH = "vpc_network_health";

    public static void collectIcServerHealthMetric(Client client, String hostAddress, Integer port) {
        String url = String.format(IC_HEALTH_CHECK_URL_TPL, hostAddress, port);

        MetricLabels metricLabels = new MetricLabels();
        metricLabels.put("app", "OCP");
        metricLabels.put(KEY_IC_SERVER_ADDRESS, hostAddress);
        metricLabels.put(KEY_IC_SERVER_PORT, String.valueOf(port));
        // Records the address of the host that ran the check, so samples from different hosts stay
        // apart.
        metricLabels.put(KET_OCP_ADDRESS, HostUtils.getLocalIp());

        // The epoch-second timestamp is taken before the request, so request latency does not
        // shift the sample time.
        long collectTime = OffsetDateTime.now().toEpochSecond();
        MetricLine metricLine;
        try {
            // 使用text/plain
            String res = client.target(url)
                    .request(MediaType.TEXT_PLAIN_TYPE)
                    .get(String.class);

            boolean ok = IC_HEALTH_PLAIN_RESULT.equalsIgnoreCase(res);
            metricLine = new MetricLine(METRIC_IC_SERVER_HEALTH, metricLabels, ok ? 1.D : 0.D, collectTime);
        } catch (Exception ex) {
            log.error("failed to check inter-connector server connect, reason:{}, cause:{}",
                    ex.getMessage(), ex.getCause());
            // Any exception, including a timeout or a non-2xx status raised by Jersey, still
            // yields a 0 sample, so an unreachable server is reported rather than skipped.
            metricLine = new MetricLine(METRIC_IC_SERVER_HEALTH, metricLabels, 0.D, collectTime);
        }

        Beans.metricPublishService().publishSecond(metricLine);
        log.info("success to collect ic server health metric, metric:{}", metricLine);
    }

    public static void collectVpcHealthMetric(Client client, String hostAddress,
            Integer port, List<Vpc> vpcList) {
        String url = String.format(VPC_HEALTH_CHECK_URL_TPL, hostAddress, port);

        try {
            // The Gson TypeToken builds the runtime type IcServerResponse<List<VpcAgentInfo>>.
            // Wrapping it in a JAX-RS GenericType lets the Jackson provider read the nested list
            // with its element type.
            Type listType = TypeToken.getParameterized(List.class, VpcAgentInfo.class).getType();
            Type type = TypeToken.getParameterized(IcServerResponse.class, listType).getType();

            IcServerResponse<List<VpcAgentInfo>> response = (IcServerResponse<List<VpcAgentInfo>>) client.target(url)
                    .request(MediaType.APPLICATION_JSON_TYPE).get(new GenericType(type));
            ExceptionUtils.unExpected(response.isSuccess(), ErrorCodes.COMMON_UNEXPECTED,
                    "get vpc info failed", response);
            log.info("success to get vpc agent info from ic server, response:{}", response);

            List<VpcAgentInfo> vpcAgentInfoList = response.getData();
            // Keyed by cluster id. Collectors.toMap throws IllegalStateException on a duplicate
            // id, and a null data list throws NullPointerException; both land in the catch below.
            Map<String, VpcAgentInfo> healthVpcMap = vpcAgentInfoList.stream()
                    .collect(Collectors.toMap(VpcAgentInfo::getClusterId, vpcAgent -> vpcAgent));

            LinkedList<MetricLine> metricLines = new LinkedList<>();

            long collectTime = OffsetDateTime.now().toEpochSecond();
            // One timestamp is shared by every VPC line in this run; an empty vpcList passes an
            // empty list to publishSecond.
            vpcList.forEach(vpc -> metricLines.add(buildVpcHealthMetric(vpc, healthVpcMap, collectTime)));

            Beans.metricPublishService().publishSecond(metricLines);
        } catch (Exception ex) {
            log.error("failed to check VPC connect, reason:{}, cause:{}", ex.getMessage(), ex.getCause());
            // Forwards the original message and cause through ExceptionUtils. Because publishing
            // is the last step in the try, no VPC lines are published once any earlier step fails.
            ExceptionUtils.unExpected(false, ErrorCodes.COMMON_UNEXPECTED,
                    ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Builds the 1 or 0 line for one VPC. The name must match an agent's cluster id exactly; for
     * example, VPC "vpc-a" is healthy only if the agent list contains clusterId "vpc-a".
     */
    private static MetricLine buildVpcHealthMetric(Vpc vpc, Map<String, VpcAgentInfo> healthVpcMap, long collectTime) {
        String vpcName = vpc.getName();

        MetricLabels metricLabels = new MetricLabels();
        metricLabels.put("app", "OCP");
        metricLabels.put(KEY_VPC_NAME, vpcName);
        metricLabels.put(KEY_VPC_DESCRIPTION, vpc.getDescription());

        if (healthVpcMap.containsKey(vpcName)) {
            return new MetricLine(METRIC_VPC_NETWORK_HEALTH, metricLabels, 1.D, collectTime);
        } else {
            log.warn("vpc:{} is not connectable!", vpcName);
            return new MetricLine(METRIC_VPC_NETWORK_HEALTH, metricLabels, 0.D, collectTime);
        }
    }

}
