/*
 * Supplies alarm targets for proxy clusters by registering three callbacks with AlarmTargetService
 * at startup: one for cluster scope, one for host scope and one for proxy logs. Each callback
 * lists the clusters anew from ObproxyService when invoked and turns them into an AlarmTarget made
 * of instances. The cluster callback also registers one VPC target per cluster with the same
 * service before it builds its result.
 */
package com.veldevel.ocp.service.obproxy;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.VPCTarget;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.model.obproxy.ObproxyServer;
import com.veldevel.ocp.obproxyops.ObproxyService;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Service
public class ObproxyAlarmTargetProvider {

    @Autowired
    private ObproxyService obproxyService;
    @Autowired
    private AlarmTargetService alarmTargetService;

    /**
     * Runs after injection, so both services are set before the providers are registered.
     */
    @PostConstruct
    public void init() {
        alarmTargetService.addAlarmTargetProvider(this::buildObproxyClusterAlarmTarget);
        alarmTargetService.addAlarmTargetProvider(this::buildObproxyHostAlarmTarget);
        alarmTargetService.addAlarmTargetProvider(this::buildObproxyLogAlarmTarget);
    }

    private AlarmTarget buildObproxyClusterAlarmTarget() {
        // Only the content of the returned page is used. VPC targets are registered before
        // filtering, so a cluster with a null id still gets one.
        Page<ObproxyCluster> obproxyClusters = obproxyService.listObproxyClusters();
        buildClusterVPC(obproxyClusters.toList());
        return buildOBProxyClusterTarget(obproxyClusters.toList());
    }

    @VisibleForTesting
    AlarmTarget buildOBProxyClusterTarget(List<ObproxyCluster> clusters) {
        // The filter drops clusters whose id is null, since that id becomes obClusterId.
        List<AlarmTargetInstance> instances = clusters.stream()
            .map(this::buildOBProxyClusterTargetInstance)
            .filter(t -> t.getCluster().getObClusterId() != null)
            .collect(Collectors.toList());
        return AlarmTarget.builder()
            .appType(OcpAppType.OBPROXY)
            .scope(OcpAlarmScope.CLUSTER)
            .includeTargets(instances)
            .build();
    }

    private AlarmTargetInstance buildOBProxyClusterTargetInstance(ObproxyCluster cluster) {
        // The proxy cluster's own id fills both obClusterId and clusterId.
        return AlarmTargetInstance.builder()
            .cluster(AlarmTargetInstance.AlarmTargetCluster.builder()
                .obClusterId(cluster.getId())
                .clusterId(cluster.getId())
                .name(cluster.getName())
                .build())
            .build();
    }

    private AlarmTarget buildObproxyHostAlarmTarget() {
        Page<ObproxyCluster> obproxyClusters = obproxyService.listObproxyClusters();
        // The host and log targets share buildOBProxyHostTarget and differ only in app type and
        // scope.
        return buildOBProxyHostTarget(OcpAppType.OBPROXY, OcpAlarmScope.HOST, obproxyClusters.toList());
    }

    private AlarmTarget buildObproxyLogAlarmTarget() {
        Page<ObproxyCluster> obproxyClusters = obproxyService.listObproxyClusters();
        return buildOBProxyHostTarget(OcpAppType.LOG, OcpAlarmScope.OBPROXYLOG, obproxyClusters.toList());
    }

    @VisibleForTesting
    AlarmTarget buildOBProxyHostTarget(OcpAppType appType, OcpAlarmScope scope, List<ObproxyCluster> clusters) {
        // There is no id filter here, unlike the cluster target, so every listed cluster yields
        // one instance.
        List<AlarmTargetInstance> instances = clusters.stream()
            .map(this::buildOBProxyHostTargetInstance)
            .collect(Collectors.toList());
        return AlarmTarget.builder()
            .appType(appType)
            .scope(scope)
            .includeTargets(instances)
            .build();
    }

    private AlarmTargetInstance buildOBProxyHostTargetInstance(ObproxyCluster cluster) {
        // Each proxy server of the cluster becomes one host entry; an empty server list gives an
        // instance with no hosts.
        List<AlarmTargetInstance.AlarmTargetHost> hosts =
            cluster.getObproxies().stream().map(this::obproxyHost2Host).collect(Collectors.toList());
        return AlarmTargetInstance.builder()
            .cluster(AlarmTargetInstance.AlarmTargetCluster.builder()
                .obClusterId(cluster.getId())
                .clusterId(cluster.getId())
                .name(cluster.getName())
                .build())
            .hosts(hosts)
            .build();
    }

    private AlarmTargetInstance.AlarmTargetHost obproxyHost2Host(ObproxyServer host) {
        // The entry's id takes the server's host id, and its hostId takes the server's own id.
        return AlarmTargetInstance.AlarmTargetHost.builder()
            .id(host.getHostId())
            .hostId(host.getId())
            .hostIp(host.getIp())
            .build();
    }

    @VisibleForTesting
    void buildClusterVPC(List<ObproxyCluster> clusters) {
        // One VPC target is built and handed to alarmTargetService for each cluster, in list
        // order.
        for (ObproxyCluster cluster: clusters) {
            VPCTarget vpcTarget = buildClusterVPC(cluster);
            alarmTargetService.addVPCTarget(vpcTarget);
        }
    }

    private VPCTarget buildClusterVPC(ObproxyCluster cluster) {
        return VPCTarget.builder()
            .clusterName(cluster.getName())
            .obClusterId(String.format("%d", cluster.getId()))
            .vpcName(cluster.getVpcName())
            .build();
    }
}
