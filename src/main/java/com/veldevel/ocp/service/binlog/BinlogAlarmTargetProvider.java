/*
 * Supplies alarm targets for binlog clusters at three scopes: cluster, binlog service (tenants)
 * and host. After construction, init registers one supplier per scope with AlarmTargetService.
 * Each supplier reloads the cluster list on every call, so a target reflects the clusters as they
 * are when it is requested. The package-visible builders take their inputs as arguments, so they
 * can be tested without the services. Each builder returns null when there are no clusters.
 */
package com.veldevel.ocp.service.binlog;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.binlog.BinlogClusterService;
import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.binlog.model.BinlogServer;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class BinlogAlarmTargetProvider {

    @Autowired(required = false)
    private BinlogClusterService binlogClusterService;
    @Autowired
    private AlarmTargetService alarmTargetService;

    @PostConstruct
    public void init() {
        // The three registrations are independent; each supplier may return null, meaning it has
        // no targets to offer.
        alarmTargetService.addAlarmTargetProvider(this::buildBinlogClusterAlarmTarget);
        alarmTargetService.addAlarmTargetProvider(this::buildBinlogTenantAlarmTarget);
        alarmTargetService.addAlarmTargetProvider(this::buildBinlogServerAlarmTarget);
    }

    private AlarmTarget buildBinlogClusterAlarmTarget() {
        List<BinlogCluster> clusters = binlogClusterService.listBinlogClusters();
        return buildBinlogClusterTarget(clusters);
    }

    @VisibleForTesting
    AlarmTarget buildBinlogClusterTarget(List<BinlogCluster> clusters) {
        // Null or empty input yields null rather than a target with no instances.
        return CollectionUtils.isEmpty(clusters) ? null
                : AlarmTarget.builder()
                        .appType(OcpAppType.BINLOG)
                        .scope(OcpAlarmScope.CLUSTER)
                        .includeTargets(clusters.stream()
                                .map(this::buildBinlogClusterTargetInstance)
                                .filter(
                                        t -> t.getCluster().getObClusterId() != null)
                                .collect(Collectors.toList()))
                        .build();
    }

    private AlarmTargetInstance buildBinlogClusterTargetInstance(BinlogCluster cluster) {
        // The binlog cluster id fills both obClusterId and clusterId.
        return AlarmTargetInstance.builder()
                .cluster(AlarmTargetInstance.AlarmTargetCluster.builder()
                        .obClusterId(cluster.getId())
                        .clusterId(cluster.getId())
                        .name(cluster.getName())
                        .build())
                .build();
    }

    private AlarmTarget buildBinlogTenantAlarmTarget() {
        List<BinlogCluster> clusters = binlogClusterService.listBinlogClusters();
        // The tenant index is built from the OceanBase tenant-scope target, so a binlog tenant is
        // matched only if OceanBase already exposes it as an alarm target.
        AlarmTarget tenantTargets =
                alarmTargetService.getAlarmTarget(OcpAppType.OCEANBASE, OcpAlarmScope.TENANT);
        Map<String, AlarmTargetInstance.BinlogOBTenant> uniqueById =
                AlarmTargetHelper.uniqueTenatsByClusterIdTenantId(tenantTargets);
        return buildBinlogTenantTarget(clusters, uniqueById);
    }

    // intentionally does nothing
    @VisibleForTesting
    void buildRelatedTenantIP(List<BinlogCluster> clusters) {}

    @VisibleForTesting
    AlarmTarget buildBinlogTenantTarget(List<BinlogCluster> clusters,
            Map<String, AlarmTargetInstance.BinlogOBTenant> uniqueById) {
        if (CollectionUtils.isEmpty(clusters)) {
            return null;
        }
        // Clusters without instances are mapped to null here and filtered out. If every cluster is
        // dropped, the result is still a target, with an empty include list rather than null.
        List<AlarmTargetInstance> instances = clusters.stream()
                .map(cluster -> buildBinlogTenantTargetInstance(cluster,
                        cluster.getInstances(), uniqueById))
                .filter(t -> t != null)
                .collect(Collectors.toList());
        return AlarmTarget.builder()
                .appType(OcpAppType.BINLOG)
                .scope(OcpAlarmScope.BINLOG_SERVICE)
                .includeTargets(instances)
                .build();
    }

    private AlarmTargetInstance buildBinlogTenantTargetInstance(BinlogCluster cluster,
            List<BinlogInstance> instances,
            Map<String, AlarmTargetInstance.BinlogOBTenant> uniqueById) {
        // An empty tenant index means no instance can match, so the whole cluster is skipped.
        if (CollectionUtils.isEmpty(instances) || uniqueById == null || uniqueById.size() == 0) {
            return null;
        }
        // Lookup keys take the form clusterId-tenantId, e.g. OB cluster 3 and tenant 1002 give
        // "3-1002". Instances whose tenant is not in the index are silently left out.
        List<AlarmTargetInstance.BinlogOBTenant> tenantInstances = instances.stream()
                .map(instance -> uniqueById.get(String.format("%d-%d",
                        instance.getTenant().getClusterId(),
                        instance.getTenant().getTenantId())))
                .filter(t -> t != null)
                .collect(Collectors.toList());
        // The cluster is still returned when none of its instances matched, carrying an empty
        // tenant list.
        return AlarmTargetInstance.builder()
                .cluster(AlarmTargetInstance.AlarmTargetCluster.builder()
                        .obClusterId(cluster.getId())
                        .clusterId(cluster.getId())
                        .name(cluster.getName())
                        .build())
                .binlogTenants(tenantInstances)
                .build();
    }

    private AlarmTarget buildBinlogServerAlarmTarget() {
        List<BinlogCluster> clusters = binlogClusterService.listBinlogClusters();
        // Hosts are reported under the BINLOG app type at HOST scope.
        return buildBinlogServerTarget(OcpAppType.BINLOG, OcpAlarmScope.HOST, clusters);
    }

    @VisibleForTesting
    AlarmTarget buildBinlogServerTarget(OcpAppType appType, OcpAlarmScope scope, List<BinlogCluster> clusters) {
        if (CollectionUtils.isEmpty(clusters)) {
            return null;
        }
        // Unlike the other two builders, no cluster is filtered out; each one yields an instance,
        // even one whose host list is empty.
        List<AlarmTargetInstance> instances = clusters.stream()
                .map(this::buildBinlogServerTargetInstance)
                .collect(Collectors.toList());
        return AlarmTarget.builder()
                .appType(appType)
                .scope(scope)
                .includeTargets(instances)
                .build();
    }

    private AlarmTargetInstance buildBinlogServerTargetInstance(BinlogCluster cluster) {
        // Expects a non-null server list; every binlog server becomes one host entry.
        List<AlarmTargetInstance.AlarmTargetHost> hosts = cluster.getServers().stream()
                .map(this::obServer2Host)
                .collect(Collectors.toList());
        return AlarmTargetInstance.builder()
                .cluster(AlarmTargetInstance.AlarmTargetCluster.builder()
                        .obClusterId(cluster.getId())
                        .clusterId(cluster.getId())
                        .name(cluster.getName())
                        .build())
                .hosts(hosts)
                .build();
    }

    private AlarmTargetInstance.AlarmTargetHost obServer2Host(BinlogServer server) {
        // Turns one binlog server into a host entry that carries its ip and ids.
        return AlarmTargetInstance.AlarmTargetHost.builder()
                .id(server.getHostId())
                .hostId(server.getId())
                .hostIp(server.getIp())
                .build();
    }

}
