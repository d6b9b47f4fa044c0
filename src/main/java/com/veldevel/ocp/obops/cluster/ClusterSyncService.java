package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Brings the metadb record of a cluster in line with what the cluster itself reports.
 */
@Slf4j
@Service
public class ClusterSyncService {

    private static final String ACTIVE = "active";

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    /**
     * Syncs a RUNNING or UNAVAILABLE cluster, which is RUNNING afterwards; false, with nothing
     * done, for a cluster in any other state.
     */
    public boolean syncCluster(Long clusterId) {
        ObClusterStatus status = clusterDaoManager.nullSafeGetCluster(clusterId).getStatus();
        if (status != ObClusterStatus.RUNNING && status != ObClusterStatus.UNAVAILABLE) {
            return false;
        }
        syncClusterInfo(clusterId);
        if (status == ObClusterStatus.UNAVAILABLE) {
            clusterDaoManager.updateCluster(clusterId, ObClusterStatus.RUNNING);
        }
        return true;
    }

    /**
     * Takes the version of the cluster and the state of its servers: a RUNNING or UNAVAILABLE
     * server is RUNNING when the cluster lists it active, UNAVAILABLE otherwise.
     */
    public void syncClusterInfo(Long clusterId) {
        ClusterOperator operator = systemObOperatorFactory.createClusterOperator(clusterId);
        String version = operator.getObVersion();
        Map<String, ObServer> live = operator.listServers().stream()
                .collect(Collectors.toMap(s -> s.getSvrIp() + ":" + s.getSvrPort(), Function.identity(), (a, b) -> a));
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        cluster.setObVersion(version);
        clusterDaoManager.save(cluster);
        for (ObServerEntity server : cluster.getServers()) {
            if (server.getStatus() != ObServerStatus.RUNNING && server.getStatus() != ObServerStatus.UNAVAILABLE) {
                continue;
            }
            ObServer observed = live.get(server.getIp() + ":" + server.getPort());
            ObServerStatus status = observed != null && ACTIVE.equalsIgnoreCase(observed.getStatus())
                    ? ObServerStatus.RUNNING : ObServerStatus.UNAVAILABLE;
            if (status != server.getStatus()) {
                clusterDaoManager.updateServer(server.getId(), status);
            }
        }
        log.info("Cluster {} synced, version={}", cluster.getName(), version);
    }
}
