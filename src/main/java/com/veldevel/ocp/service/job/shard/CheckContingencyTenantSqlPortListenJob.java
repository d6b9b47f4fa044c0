/*
 * Publishes a per-minute 0/1 metric for each contingency-participant tenant, saying whether the
 * SQL port of at least one of its unit servers can be reached. Participation comes from the
 * enabled contingency configs for the tenant-not-connectable event. customFilter keeps only
 * clusters with a matching tenant, and processCluster narrows to matching non-primary tenants that
 * have a valid service name. For those tenants it lists units through a direct resource operator,
 * maps unit addresses to servers and hosts, and asks each host's agent whether its servers' SQL
 * port is occupied. It then records one metric value per tenant, so the matchers are reloaded from
 * the config service on every cluster filter and tenant filter.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.CheckPortOccupiedResult;
import com.veldevel.ocp.executor.model.compute.request.CheckPortOccupiedRequest;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.selfcure.common.Params;
import com.veldevel.ocp.selfcure.common.utils.CommonParams;
import com.veldevel.ocp.selfcure.contingency.ContingencyConfig;
import com.veldevel.ocp.selfcure.contingency.ContingencyInternalService;
import com.veldevel.ocp.selfcure.contingency.TargetMatcher;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class CheckContingencyTenantSqlPortListenJob extends AbstractShardingClusterJob {

    /**
     * Event name used to load contingency configs; only enabled configs of this event decide which
     * clusters and tenants are checked.
     */
    private static final String TENANT_NOT_CONNECTABLE_EVENT_NAME = "tenant_all_unit_server_not_connectable";
    /**
     * Metric written once per checked tenant per run, with value 1 for connectable and 0 for not
     * connectable.
     */
    private static final String OB_TENANT_CONNECTABLE_METRIC_NAME = "ob_tenant_any_unit_connectable";

    @Override
    protected List<ObClusterOverviewEntity> customFilter(List<ObClusterOverviewEntity> clusterList) {
        // Keeps only participant clusters, sorted by id ascending; an empty result when no enabled
        // matcher exists or no cluster has a matching tenant.
        List<Long> clusterIds = getContingencyParticipantCluster();
        if (CollectionUtils.isEmpty(clusterIds)) {
            return Collections.emptyList();
        }
        Set<Long> participantIds = new HashSet<>(clusterIds);
        return clusterList.stream().filter(cluster -> participantIds.contains(cluster.getId()))
            .sorted(Comparator.comparing(ObClusterOverviewEntity::getId)).collect(Collectors.toList());
    }

    @Override
    public String getName() {
        return "Check contingency tenant sql port listen task";
    }

    @Override
    public boolean processCluster(ObClusterOverviewEntity clusterEntity) {
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        // The cluster-level check only needs one matching tenant, while this filter also drops
        // primary tenants and invalid service names, so a passing cluster can still end up with no
        // tenants here.
        List<ObTenantEntity> participantTenants =
            filterContingencyParticipantTenants(tenantDaoManager.listTenant(clusterEntity.getId()));
        // Nothing to probe still counts as a successful run for this cluster.
        if (CollectionUtils.isEmpty(participantTenants)) {
            log.info("Cluster {} has not tenant need to check tenant connectable, just skip", clusterEntity.getName());
            return true;
        }
        SystemObOperatorFactory obOperatorFactory = Beans.systemObOperatorFactory();
        ResourceOperator resourceOperator;
        try {
            // A direct connection is needed here because its failure mode is used below to decide
            // the fallback metric value.
            resourceOperator = obOperatorFactory.createResourceOperator(clusterEntity.getId(), ConnectionMode.DIRECT);
        } catch (Exception ex) {
            log.info("Failed to create ob operator for cluster:{}", clusterEntity.getName());
            // The root cause message is null-checked, since an exception without a message would
            // otherwise fail the contains check.
            String message = ExceptionUtils.getRootCause(ex).getMessage();
            // Only a refused connection marks every tenant 0; any other creation failure records
            // every tenant as 1, and both paths report success.
            if (message != null && message.contains("Connection refused")) {
                log.info("Error message contains 'Connection refused', record all tenants not connectable.");
                participantTenants.forEach(tenant -> recordTenantConnectableMetric(tenant, false));
            } else {
                log.info("Error message not contains 'Connection refused', record all tenants connectable.");
                participantTenants.forEach(tenant -> recordTenantConnectableMetric(tenant, true));
            }
            return true;
        }
        checkTenantsSqlPortConnectable(participantTenants, resourceOperator);
        return true;
    }

    /**
     * Builds the set of host IPs whose SQL port probe failed, then marks a tenant 0 only when
     * every server IP of its units is in that set.
     */
    private void checkTenantsSqlPortConnectable(List<ObTenantEntity> tenants, ResourceOperator resourceOperator) {
        List<Long> obTenantIdList = tenants.stream().map(ObTenantEntity::getObTenantId).toList();
        log.info("Check tenants {} unit server sql port connectable", obTenantIdList);
        // Units are listed for the whole cluster and filtered to the checked tenants by OB tenant
        // id, the id units carry.
        List<ObUnit> needCheckUnits = resourceOperator.listAllUnits()
            .stream().filter(u -> obTenantIdList.contains(u.getTenantId())).toList();
        Map<Long, List<ObUnit>> tenantUnitMap =
            needCheckUnits.stream().collect(Collectors.groupingBy(ObUnit::getTenantId));
        // Unit addresses are deduplicated before lookup, since several tenants often share the
        // same servers.
        List<ObServerEntity> serverList = Beans.clusterDaoManager().getServerListByAddress(
            needCheckUnits.stream().map(ObUnit::getAddress).distinct().toList());
        HostRepository hostRepository = BeanUtils.getBean(HostRepository.class);
        List<HostEntity> hostList = hostRepository.findAllById(
            serverList.stream().map(ObServerEntity::getHostId).toList());
        // Every host is probed on the sql port of its own servers.
        // Failures are keyed by host inner IP and compared with unit svr IPs, so both must use the
        // same address form.
        Set<String> checkFailedAddressList = new HashSet<>();
        // Servers are grouped by SQL port so each host is probed on the port its own servers use;
        // a host whose servers use two ports is probed once per port.
        for (Map.Entry<Integer, List<ObServerEntity>> entry : serverList.stream()
            .collect(Collectors.groupingBy(ObServerEntity::getSqlPort)).entrySet()) {
            Set<Long> hostIds = entry.getValue().stream().map(ObServerEntity::getHostId).collect(Collectors.toSet());
            List<HostEntity> portHosts = hostList.stream().filter(h -> hostIds.contains(h.getId())).toList();
            checkSqlPortConnect(portHosts, entry.getKey())
                .forEach(h -> checkFailedAddressList.add(h.getInnerIpAddress()));
        }
        for (ObTenantEntity tenant : tenants) {
            // Null when the tenant has no units in the listing, which falls to the else branch.
            List<ObUnit> obUnits = tenantUnitMap.get(tenant.getObTenantId());
            if (CollectionUtils.isNotEmpty(obUnits)) {
                Set<String> addresses = obUnits.stream().map(ObUnit::getSvrIp).collect(Collectors.toSet());
                // a tenant stays connectable while at least one of its unit servers listens on the sql port
                boolean connectable = !checkFailedAddressList.containsAll(addresses);
                log.info("Check tenant {} connectable result:{}", tenant.getName(), connectable);
                recordTenantConnectableMetric(tenant, connectable);
            } else {
                log.warn("Tenant {} has no units", tenant.getName());
                // A tenant without units is recorded as connectable rather than left without a
                // value.
                recordTenantConnectableMetric(tenant, true);
            }
        }
    }

    /**
     * Returns the hosts whose probe reports the port as not occupied. A host whose agent executor
     * cannot be created is skipped and never counted as failed.
     */
    private List<HostEntity> checkSqlPortConnect(List<HostEntity> hostList, Integer sqlPort) {
        List<HostEntity> checkFailedServer = new ArrayList<>();
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();

        for (HostEntity host : hostList) {
            AgentExecutor agentExecutor;
            try {
                agentExecutor = remoteExecutorFactory.createAgentExecutor(host.getId());
            } catch (Exception ex) {
                log.warn("Failed to create agent executor of host:{}", host.getInnerIpAddress(), ex);
                continue;
            }
            try {
                CheckPortOccupiedRequest request = CheckPortOccupiedRequest.builder()
                    .portList(Collections.singletonList(sqlPort)).build();
                CheckPortOccupiedResult result = agentExecutor.checkPortOccupied(request);
                // Any entry reporting the port free marks the host failed; an empty result list
                // leaves it passing.
                if (result.getResultList().stream().anyMatch(res -> !res.getOccupied())) {
                    checkFailedServer.add(host);
                }
            } catch (Exception ex) {
                // A probe exception counts as a failure only when the host's agent is not in
                // operation, so a working agent with a failed call is treated as passing.
                if (!host.getAgent().getStatus().isInOperation()) {
                    checkFailedServer.add(host);
                }
                log.warn("Failed to check server:{} sql port connectable", host.getInnerIpAddress(), ex);
            }
        }
        return checkFailedServer;
    }

    /**
     * Matches on the metadb cluster id and tenant id, not the OB tenant id; a tenant passes if any
     * one matcher accepts those params.
     */
    private List<ObTenantEntity> filterContingencyParticipantTenants(
        List<ObTenantEntity> tenants) {
        List<TargetMatcher> targetMatchers = getContingencyParticipantTargetMatcher();
        return tenants.stream().filter(tenant -> {
            if (TenantRole.PRIMARY.equals(tenant.getRole())) {
                return false;
            }
            if (tenant.getServiceName() == null || !tenant.getServiceNameStatus().isValid()) {
                return false;
            }
            Params params = new Params(
                CommonParams.OB_CLUSTER_ID.paramName(), String.valueOf(tenant.getClusterId()),
                CommonParams.TENANT_ID.paramName(), String.valueOf(tenant.getId()));
            return targetMatchers.stream().anyMatch(matcher -> matcher.matchParams(params));
        }).toList();
    }

    /**
     * Lists ids of clusters with at least one tenant accepted by an enabled matcher. Clusters with
     * no tenants or a status for which skipCluster returns true are left out.
     */
    private List<Long> getContingencyParticipantCluster() {
        List<TargetMatcher> targetMatchers = getContingencyParticipantTargetMatcher();
        if (CollectionUtils.isEmpty(targetMatchers)) {
            return Collections.emptyList();
        }
        List<ObClusterEntity> allClusters = Beans.clusterDaoManager().allCluster();
        List<Long> clusterIdList = new ArrayList<>();
        for (ObClusterEntity cluster : allClusters) {
            if (CollectionUtils.isEmpty(cluster.getTenants()) || skipCluster(cluster.getStatus())) {
                continue;
            }
            for (ObTenantEntity tenant : cluster.getTenants()) {
                Params params = new Params(
                    CommonParams.OB_CLUSTER_ID.paramName(), String.valueOf(cluster.getId()),
                    CommonParams.TENANT_ID.paramName(), String.valueOf(tenant.getId()));
                if (targetMatchers.stream().anyMatch(matcher -> matcher.matchParams(params))) {
                    clusterIdList.add(cluster.getId());
                    // One matching tenant is enough, so the id is added once per cluster.
                    break;
                }
            }
        }
        return clusterIdList;
    }

    /**
     * Returns an empty list when no config for the event exists or none is enabled.
     */
    private List<TargetMatcher> getContingencyParticipantTargetMatcher() {
        ContingencyInternalService contingencyInternalService = Beans.contingencyInternalService();
        return contingencyInternalService.loadContingencyConfigByEventName(TENANT_NOT_CONNECTABLE_EVENT_NAME)
            .stream().filter(ContingencyConfig::isEnabled).map(ContingencyConfig::getTargetMatcher).toList();
    }

    /**
     * The timestamp is in epoch seconds, and the labels tie the value to both the metadb tenant id
     * and the OB tenant and cluster ids.
     */
    private void recordTenantConnectableMetric(ObTenantEntity tenant, boolean connectable) {
        Map<String, String> labels = new HashMap<>();
        labels.put("tenant_name", tenant.getName());
        labels.put("tenant_id", String.valueOf(tenant.getId()));
        labels.put("ob_tenant_id", String.valueOf(tenant.getObTenantId()));
        labels.put("ob_cluster_name", tenant.getObCluster().getName());
        labels.put("ob_cluster_id", String.valueOf(tenant.getObCluster().getObClusterId()));
        labels.put("app", "OB");
        Metric metric = new Metric(OB_TENANT_CONNECTABLE_METRIC_NAME, labels);
        MetricLine line = new MetricLine(
            metric, connectable ? 1d : 0d, System.currentTimeMillis() / 1000);
        Beans.metricPublishService().publishMinute(line);
    }
}
