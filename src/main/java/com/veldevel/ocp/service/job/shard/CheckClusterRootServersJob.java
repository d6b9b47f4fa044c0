/*
 * Compares the root server list a running cluster reports with the list served by its configured
 * config URL, and raises a cluster-scoped alarm when they disagree. processCluster reads the
 * obconfig_url parameter and fetches the remote list over HTTP with retries. It then checks that
 * list against the cluster's own by size and by matching each entry. When no comparison is
 * possible, the method returns true: a non-running cluster, no configured URL, repeated fetch
 * failures or no leader. Only an unreachable cluster or a mismatch returns false.
 */
package com.veldevel.ocp.service.job.shard;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.configurl.model.RootServerInfoV2;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.RootServerRole;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.business.cluster.helper.ObCommonUtils;

import java.net.URI;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.Validate;
import org.springframework.web.client.RestTemplate;

/**
 * 检查Ob集群的rs列表是否与configUrl中维护的rs列表一致
 */
@Slf4j
public class CheckClusterRootServersJob extends AbstractShardingClusterJob {

    private static final String OB_CONFIG_URL = "obconfig_url";
    private static final int CONFIG_URL_MAX_RETRY = 3;
    /**
     * The package-level setter lets code in this package change the wait between config URL
     * attempts.
     */
    @Setter(AccessLevel.PACKAGE)
    private int RETRY_WAIT_TIME = 3;

    @Override
    public String getName() {
        return "Check root service ";
    }

    @Override
    public boolean processCluster(ObClusterOverviewEntity clusterEntity) {
        Long clusterId = clusterEntity.getId();
        if (!ObClusterStatus.RUNNING.equals(clusterEntity.getStatus())) {
            log.debug("skip cluster not running, cluster={}", clusterEntity);
            // Non-running clusters count as successes in the base run.
            return true;
        }

        ObOperator obOperator = null;
        SystemObOperatorFactory systemObOperatorFactory = BeanUtils.getBean(SystemObOperatorFactory.class);
        try {
            obOperator = systemObOperatorFactory.createObOperator(clusterId);
        } catch (Exception e) {
            log.warn("can not connect to ob cluster {}:{} when checking ob cluster config url.",
                    clusterEntity.getName(), clusterEntity.getObClusterId(), e);
            return false;
        }

        Validate.notNull(obOperator, "obOperator should not be null here");

        List<RootServer> rsListOfConfigUrl = null;
        int retry = 0;

        // Tries up to CONFIG_URL_MAX_RETRY times and waits RETRY_WAIT_TIME between attempts. A
        // null result means no URL is configured; it ends the loop and is not retried.
        while (true) {
            retry++;
            try {
                rsListOfConfigUrl = getConfigUrlRsList(obOperator, clusterEntity);
                break;
            } catch (Exception e) {
                log.warn("can not query rsList of {}:{} with configUrl, tried {} time(s).",
                        clusterEntity.getName(), clusterEntity.getObClusterId(), retry, e);
                if (retry >= CONFIG_URL_MAX_RETRY) {
                    // After the last failed attempt the check is abandoned without an alarm, so an
                    // unreachable config service is never reported as a mismatch.
                    return true;
                }
                TaskUtils.waitFor(RETRY_WAIT_TIME);
            }
        }
        if (rsListOfConfigUrl == null) {
            log.info("skip checking due to no configuration of configUrl of {}:{}", clusterEntity.getName(),
                    clusterEntity.getObClusterId());
            return true;
        }

        List<RootServer> rsListOfObCluster = ObCommonUtils.getRsList(obOperator);
        // An empty list, or one with no LEADER entry, counts as not ready, and no alarm is raised.
        if (!isRootServersAvailable(rsListOfObCluster)) {
            log.info("skip checking due to root servers not ready of {}:{}", clusterEntity.getName(),
                    clusterEntity.getObClusterId());
            return true;
        }

        // A check passes only when the sizes are equal and every cluster entry is found in the
        // config list. For example, 3 entries against 2 raise an alarm here without any further
        // matching.
        if (rsListOfConfigUrl.size() != rsListOfObCluster.size()) {
            doAlarm(clusterEntity);
            return false;
        }
        for (RootServer rootServer : rsListOfObCluster) {
            // An entry matches only if IP, SQL port, server port and role all agree. Roles are
            // compared by enum name, so the two lists may use different role types.
            if (rsListOfConfigUrl.stream()
                    .noneMatch(rs -> rs.getSvrIp().equals(rootServer.getSvrIp())
                            && rs.getSql_port().equals(rootServer.getSql_port())
                            && rs.getSvrPort().equals(rootServer.getSvrPort())
                            && rs.getRole().name().equals(rootServer.getRole().name()))) {
                doAlarm(clusterEntity);
                return false;
            }
        }
        return true;
    }

    /**
     * The labels carry the cluster name and obClusterId so the alarm points at this cluster.
     */
    private void doAlarm(ObClusterOverviewEntity clusterEntity) {
        OcpAlarmService alarmService = BeanUtils.getBean(OcpAlarmService.class);
        OcpLabels labels = new OcpLabels();
        labels.put("ob_cluster", clusterEntity.getName());
        labels.put("ob_cluster_id", clusterEntity.getObClusterId().toString());

        OcpAlarm alarm = new OcpAlarm();
        alarm.setLabels(labels);
        alarm.setScope(OcpAlarmScope.CLUSTER);
        alarm.setAlarmType("ob_cluster_rs_not_same");

        alarmService.create(alarm);
    }

    private List<RootServer> getConfigUrlRsList(ObOperator obOperator, ObClusterOverviewEntity clusterEntity) {
        List<ObParameter> obParameters = obOperator.parameter().getClusterParameter(OB_CONFIG_URL);
        // An empty parameter result is logged and returns null, which processCluster treats like
        // an unconfigured URL.
        if (obParameters.isEmpty()) {
            log.error("can not query parameter obconfig_url of ob cluster {}:{}.", clusterEntity.getName(), clusterEntity.getObClusterId());
            return null;
        }
        // Only the first row's value is used, and a blank value also returns null.
        ObParameter configUrlParam = obParameters.get(0);

        String url = configUrlParam.getValue();
        if (StringUtils.isBlank(url)) {
            return null;
        }
        // Any exception from the HTTP call or from parsing propagates to the retry loop in
        // processCluster.
        return queryConfigServiceRsList(completeQuery(url, clusterEntity.getObClusterId())).getRsList();
    }

    private boolean isRootServersAvailable(List<RootServer> rootServers) {
        return rootServers != null && !rootServers.isEmpty()
                && rootServers.stream().anyMatch(rs -> rs.getRole().equals(RootServerRole.LEADER));
    }

    /**
     * SneakyThrows lets the checked URISyntaxException from new URI escape without being declared,
     * and it reaches the retry loop like other failures.
     */
    @SneakyThrows
    private RootServerInfoV2 queryConfigServiceRsList(String url) {
        log.debug("configUrl:{}", url);
        RestTemplate restTemplate = BeanUtils.getBean("restTemplate", RestTemplate.class);
        @SuppressWarnings("DataFlowIssue")
        JsonNode jsonNode = Objects.requireNonNull(restTemplate.getForEntity(new URI(url), JsonNode.class).getBody()).get("Data");
        return JsonUtils.readValue(jsonNode, RootServerInfoV2.class);
    }

    private String completeQuery(String url, Long obClusterId) {
        // The URL must already carry a query string because the parameters are appended with &.
        // For example, X?a=b with obClusterId 5 becomes X?a=b&ObClusterId=5&version=2.
        return url + "&ObClusterId=" + obClusterId + "&version=2";
    }

}
