/*
 * Reads the live root server list from each cluster and compares it, ignoring order, with the list
 * parsed from the stored rootserver JSON. Only on a difference does it rebuild the JSON, save it
 * to the metadb, copy it to the multi-cluster adapter when that mode is on, and publish a
 * distributed cache-refresh event keyed by cluster name. needUpdate is a separate public check
 * that judges a stored entity against its own servers and zones.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.McObClusterAdapter;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.business.cluster.helper.ObCommonUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class RefreshRsListJob extends AbstractShardingClusterJob {

    @Override
    public String getName() {
        return "Refresh root service list";
    }

    @Override
    public boolean processCluster(ObClusterOverviewEntity clusterEntity) {
        long clusterId = clusterEntity.getId();
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // The live list is read before comparing, so a failed read throws before anything is
        // written.
        List<RootServer> currentRsList = getRsList(clusterEntity.getId());
        List<RootServer> savedRsList = ClusterModelMapper.toRootSeverList(cluster.getRootserverJson());
        // An unchanged list writes nothing and still reports success.
        if (!rsListChange(currentRsList, savedRsList)) {
            log.info("Rs list not change, just skip");
            return true;
        }
        // if rs list changed, let's update it
        String rsJson = ClusterModelMapper.buildRootserverJson(
            cluster.getName(),
            cluster.getObClusterId(),
            cluster.getType(),
            currentRsList);
        log.info("assembled rootserver_json={}", rsJson);
        clusterDaoManager.updateRootServerJson(clusterId, rsJson);
        log.info("update rootserver_json success, clusterName={}, obClusterId={}",
            cluster.getName(), cluster.getObClusterId());
        OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
        McObClusterAdapter mcObClusterAdapter = BeanUtils.getBean(McObClusterAdapter.class);
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObClusterAdapter.updateRootServerJson(
                cluster.getName(), cluster.getObClusterId(), cluster.getType().name(), rsJson);
        }
        // The event goes out after the metadb write, so caches refreshed from it see the updated
        // JSON.
        BeanUtils.getBean(DistributedEventPublisher.class).publishEvent(
            new RefreshClusterCacheEvent(cluster.getName()));
        return true;
    }

    /**
     * Compares by size and then by set containment, relying on RootServer equality. For example,
     * current [A,B] and saved [B,A] count as unchanged, while current [A,A] and saved [A,B] count
     * as changed because the set {A} lacks B.
     */
    private boolean rsListChange(List<RootServer> currentRsList, List<RootServer> savedRsList) {
        return currentRsList.size() != savedRsList.size()
            || !new HashSet<>(currentRsList).containsAll(savedRsList);
    }

    /**
     * True when the stored list is empty, has fewer entries than there are zones, names an IP that
     * is not among the cluster's servers, or when no server is flagged as hosting the root service
     * or the first flagged one is UNAVAILABLE. For example, 3 zones with 2 stored entries gives
     * true.
     */
    public boolean needUpdate(ObClusterEntity entity) {
        List<RootServer> rootServerList = ClusterModelMapper.toRootSeverList(entity.getRootserverJson());
        if (CollectionUtils.isEmpty(rootServerList)) {
            return true;
        }

        List<String> serverIpList = entity.getServers().stream().map(ObServerEntity::getIp).collect(Collectors.toList());
        List<ObServerEntity> servers = entity.getServers();
        // Only the first flagged server is checked, even if several carry the flag.
        Optional<ObServerEntity> rsLeader = servers.stream().filter(ObServerEntity::getWithRootserver).findFirst();

        List<ObZoneEntity> zones = entity.getZones();
        // The leader checks come last, so get() runs only after isPresent has been confirmed.
        return rootServerList.size() < zones.size()
            || rootServerList.stream().anyMatch(rootServer -> !serverIpList.contains(rootServer.getSvrIp()))
            || !rsLeader.isPresent()
            || ObServerStatus.UNAVAILABLE.equals(rsLeader.get().getStatus());
    }

    private List<RootServer> getRsList(Long clusterId) {
        SystemObOperatorFactory systemObOperatorFactory = Beans.systemObOperatorFactory();
        ObOperator operator = systemObOperatorFactory.createObOperator(clusterId);
        return ObCommonUtils.getRsList(operator);
    }
}
