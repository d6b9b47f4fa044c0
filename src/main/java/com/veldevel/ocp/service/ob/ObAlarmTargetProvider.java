/*
 * Supplies OceanBase alarm targets to the alarm target service. At startup it registers four
 * builder methods as providers, which the alarm service invokes later to get cluster, tenant, host
 * and log-scope targets. Every builder lists local clusters (WithRemote.NONE) unpaged, or the
 * tenants visible under auth, and maps them into AlarmTarget and AlarmTargetInstance objects. An
 * empty input gives null instead of a target. The cluster builder also pushes one RelatedTenantIP
 * and one VPCTarget per cluster into the alarm service, so every call to it re-sends those
 * mappings.
 */
package com.veldevel.ocp.service.ob;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.AlarmTargetHost;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.AlarmTargetTenant;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.RelatedTenantIP;
import com.veldevel.ocp.alarm.model.VPCTarget;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.model.WithRemote;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class ObAlarmTargetProvider {

    @Autowired
    private ClusterService clusterService;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private AlarmTargetService alarmTargetService;

    /**
     * Only registration happens here; the builders run whenever the alarm service asks its
     * providers.
     */
    @PostConstruct
    public void init() {
        alarmTargetService.addAlarmTargetProvider(this::buildObClusterAlarmTarget);
        alarmTargetService.addAlarmTargetProvider(this::buildObTenantAlarmTarget);
        alarmTargetService.addAlarmTargetProvider(this::buildObServerAlarmTarget);
        alarmTargetService.addAlarmTargetProvider(this::buildObServerLogAlarmTarget);
    }

    /**
     * MOVED_OUT clusters and tenants are dropped first. The tenant-IP and VPC registrations
     * therefore cover only the remaining ones, and they run before the target is returned.
     */
    private AlarmTarget buildObClusterAlarmTarget() {
        List<ClusterInfo> clusters =
                clusterService.listClusters(
                        ListClusterParam.builder().withRemote(WithRemote.NONE).build(), Pageable.unpaged())
                        .stream()
                        .filter(c -> !ObClusterStatus.MOVED_OUT.equals(c.getStatus())).collect(Collectors.toList());
        List<Tenant> tenants = tenantService.listAllTenantWithAuth().stream()
                .filter(t -> !TenantStatus.MOVED_OUT.equals(t.getStatus())).collect(Collectors.toList());
        buildRelatedTenantIP(clusters, tenants);
        buildClusterVPC(clusters);

        return buildOBClusterTarget(clusters);
    }

    @VisibleForTesting
    AlarmTarget buildOBClusterTarget(List<ClusterInfo> clusters) {
        // Clusters whose obClusterId is null are filtered out after mapping, so a non-empty input
        // can still produce a target with an empty include list.
        return CollectionUtils.isEmpty(clusters) ? null : AlarmTarget.builder()
                .appType(OcpAppType.OCEANBASE)
                .scope(OcpAlarmScope.CLUSTER)
                .includeTargets(
                        clusters.stream().map(this::buildOBClusterTargetInstance)
                                .filter(t -> t.getCluster().getObClusterId() != null).collect(Collectors.toList()))
                .build();
    }

    private AlarmTargetInstance buildOBClusterTargetInstance(ClusterInfo cluster) {
        return AlarmTargetInstance.builder().cluster(
                AlarmTargetInstance.AlarmTargetCluster.builder()
                        .obClusterId(cluster.getObClusterId())
                        .clusterId(cluster.getId())
                        .name(cluster.getName())
                        .clusterType(cluster.getType())
                        .build())
                .build();
    }

    /**
     * Unlike the cluster builder, this path keeps MOVED_OUT tenants.
     */
    private AlarmTarget buildObTenantAlarmTarget() {
        List<Tenant> tenants = tenantService.listAllTenantWithAuth();
        return buildOBTenantTarget(tenants);
    }

    @VisibleForTesting
    AlarmTarget buildOBTenantTarget(List<Tenant> tenants) {
        if (CollectionUtils.isEmpty(tenants)) {
            return null;
        }
        // This produces one instance per cluster id. Collectors.groupingBy throws
        // NullPointerException if any tenant has a null cluster id.
        Map<Long, List<Tenant>> groupByClusterId =
                tenants.stream().collect(Collectors.groupingBy(Tenant::getClusterId));
        List<AlarmTargetInstance> instances = groupByClusterId.values().stream()
                .map(this::buildOBTenantTargetInstance)
                .filter(t -> t != null)
                .collect(Collectors.toList());
        return AlarmTarget.builder()
                .appType(OcpAppType.OCEANBASE)
                .scope(OcpAlarmScope.TENANT)
                .includeTargets(instances)
                .build();
    }

    /**
     * Cluster fields come from the group's first tenant, which is sound because the grouping makes
     * all tenants in the group share a cluster id. Tenants without an obTenantId are dropped, yet
     * the cluster instance is still returned even if its tenant list ends up empty.
     */
    private AlarmTargetInstance buildOBTenantTargetInstance(List<Tenant> tenants) {
        if (CollectionUtils.isEmpty(tenants)) {
            return null;
        }
        List<AlarmTargetTenant> tenantInstances = tenants.stream()
                .map(this::tenant2tenant).filter(t -> t.getObTenantId() != null)
                .collect(Collectors.toList());

        return AlarmTargetInstance.builder().cluster(
                AlarmTargetInstance.AlarmTargetCluster.builder()
                        .obClusterId(tenants.get(0).getObClusterId())
                        .clusterId(tenants.get(0).getClusterId())
                        .name(tenants.get(0).getClusterName())
                        .clusterType(tenants.get(0).getClusterType())
                        .build())
                .tenants(tenantInstances)
                .build();
    }

    private AlarmTargetTenant tenant2tenant(Tenant tenant) {
        return AlarmTargetTenant.builder()
                .obTenantId(tenant.getObTenantId())
                .tenantId(tenant.getId())
                .name(tenant.getName())
                .tenantRole(tenant.getRole())
                .build();
    }

    /**
     * Unlike the cluster builder, this lists every local cluster, including MOVED_OUT ones, and
     * produces HOST scope under the OCEANBASE app type.
     */
    private AlarmTarget buildObServerAlarmTarget() {
        Page<ClusterInfo> clusters =
                clusterService.listClusters(
                        ListClusterParam.builder().withRemote(WithRemote.NONE).build(), Pageable.unpaged());
        return buildOBServerTarget(OcpAppType.OCEANBASE, OcpAlarmScope.HOST, clusters.toList());
    }

    /**
     * Uses the same cluster listing as the host builder but labels the target with the LOG app
     * type and OCEANBASELOG scope.
     */
    private AlarmTarget buildObServerLogAlarmTarget() {
        Page<ClusterInfo> clusters =
                clusterService.listClusters(
                        ListClusterParam.builder().withRemote(WithRemote.NONE).build(), Pageable.unpaged());
        return buildOBServerTarget(OcpAppType.LOG, OcpAlarmScope.OCEANBASELOG, clusters.toList());
    }

    /**
     * Builds one instance per cluster with no obClusterId filter, so clusters with null ids are
     * included here.
     */
    @VisibleForTesting
    AlarmTarget buildOBServerTarget(OcpAppType appType, OcpAlarmScope scope, List<ClusterInfo> clusters) {
        if (CollectionUtils.isEmpty(clusters)) {
            return null;
        }
        List<AlarmTargetInstance> instances =
                clusters.stream().map(this::buildOBServerTargetInstance).collect(Collectors.toList());

        return AlarmTarget.builder()
                .appType(appType)
                .scope(scope)
                .includeTargets(instances)
                .build();
    }

    /**
     * Zones with null or empty server lists are skipped. Servers of the remaining zones are
     * flattened into one host list in zone order.
     */
    private AlarmTargetInstance buildOBServerTargetInstance(ClusterInfo cluster) {
        List<AlarmTargetHost> hosts = cluster.getZones().stream()
                .filter(t -> !CollectionUtils.isEmpty(t.getServers()))
                .map(Zone::getServers)
                .flatMap(Collection::stream)
                .map(this::obServer2Host)
                .collect(Collectors.toList());

        return AlarmTargetInstance.builder().cluster(
                AlarmTargetInstance.AlarmTargetCluster.builder()
                        .obClusterId(cluster.getObClusterId())
                        .clusterId(cluster.getId())
                        .name(cluster.getName())
                        .clusterType(cluster.getType())
                        .build())
                .hosts(hosts)
                .build();
    }

    private AlarmTargetHost obServer2Host(Server server) {
        return AlarmTargetHost.builder()
                .id(server.getHostId())
                .hostId(server.getId())
                .hostIp(server.getIp())
                .build();
    }

    /**
     * Registers one VPC target per cluster; nothing here removes duplicates across repeated calls.
     */
    @VisibleForTesting
    void buildClusterVPC(List<ClusterInfo> clusters) {
        for (ClusterInfo cluster : clusters) {
            VPCTarget vpcTarget = buildClusterVPC(cluster);
            alarmTargetService.addVPCTarget(vpcTarget);
        }
    }

    private VPCTarget buildClusterVPC(ClusterInfo cluster) {
        // A null obClusterId stays null instead of becoming the string "null".
        return VPCTarget.builder().clusterName(cluster.getName())
                .obClusterId(cluster.getObClusterId() == null ? null : cluster.getObClusterId().toString())
                .vpcName(cluster.getVpcName()).build();
    }

    @VisibleForTesting
    void buildRelatedTenantIP(List<ClusterInfo> clusters, List<Tenant> tenants) {
        // Tenants and clusters are joined on a "name-obClusterId" key. For example, cluster "c1"
        // with obClusterId 5 gives "c1-5". A null id formats as "null" on both sides, so it still
        // matches.
        Map<String, List<Tenant>> groupByCluster = tenants.stream().collect(
                Collectors.groupingBy(t -> String.format("%s-%d", t.getClusterName(), t.getObClusterId()))
        );

        for (ClusterInfo cluster : clusters) {
            List<Tenant> tenantList = groupByCluster.get(String.format("%s-%d", cluster.getName(),
                    cluster.getObClusterId()));
            // A cluster with no matching tenants gets a null list, and an empty relation is still
            // registered for it.
            RelatedTenantIP rel = buildRelatedTenantIP(cluster, tenantList);
            alarmTargetService.addRelatedTenantIP(rel);
        }
    }

    RelatedTenantIP buildRelatedTenantIP(ClusterInfo cluster, List<Tenant> tenants) {
        // Maps.uniqueIndex throws IllegalArgumentException if two zones share a name, so the
        // cluster's zone names must be distinct.
        ImmutableMap<String, Zone> unique = Maps.uniqueIndex(cluster.getZones(), Zone::getName);

        RelatedTenantIP relatedTenantIP = RelatedTenantIP.builder()
                .name(cluster.getName())
                .obClusterId(cluster.getObClusterId())
                .tenant2Ips(new HashMap<>())
                .ip2Tenants(new HashMap<>())
                .build();

        // With no tenants, the relation keeps its empty maps and still carries the cluster name
        // and id.
        if (CollectionUtils.isEmpty(tenants)) {
            return relatedTenantIP;
        }

        for (Tenant tenant : tenants) {
            List<String> zoneIps = new ArrayList<>();
            // zone list entries may be separated by commas or semicolons
            String[] zones = tenant.getZoneList().replace(",", ";").split(";");
            for (String zone : zones) {
                Zone matched = unique.get(zone);
                // Zone names absent from the cluster, and zones without a server list, add no IPs.
                if (matched == null || matched.getServers() == null) {
                    continue;
                }
                List<String> ips =
                        matched.getServers().stream().map(Server::getIp).collect(Collectors.toList());
                zoneIps.addAll(ips);
            }
            // tenant2Ips is keyed by tenant name, so a later tenant with the same name replaces an
            // earlier one.
            relatedTenantIP.getTenant2Ips().put(tenant.getName(), zoneIps);
            // Each IP gets one entry per tenant occurrence. If a zone is listed twice in the zone
            // list, its IPs, and their tenant entries, are added twice.
            zoneIps.forEach(ip -> {
                relatedTenantIP.getIp2Tenants().computeIfAbsent(ip, t -> new ArrayList<>());
                relatedTenantIP.getIp2Tenants().get(ip).add(RelatedTenantIP.Tenant.builder()
                        .name(tenant.getName())
                        .obTenantId(tenant.getObTenantId())
                        .build());
            });
        }
        return relatedTenantIP;
    }
}
