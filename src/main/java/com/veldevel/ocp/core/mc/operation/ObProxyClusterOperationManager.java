/*
 * Looks up proxy clusters by id through ObproxyService, lists the proxy server rows and sets a
 * cluster's lock status. The lock update loads the cluster, changes its status and saves it back,
 * and unlocking is that same update with UNLOCK.
 */
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.obproxyops.ObproxyService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The proxy clusters a management instance records in its metadb; here this server's.
 */
@Component
@RequiredArgsConstructor
public class ObProxyClusterOperationManager {

    private final ObproxyService obproxyService;
    private final ObproxyServerRepository obproxyServerRepository;

    public ObproxyClusterEntity getObProxyClusterByObProxyClusterId(Long obproxyClusterId) {
        // Goes through nullSafeGetCluster rather than a repository, so an unknown id is handled
        // the way that method handles it.
        return obproxyService.nullSafeGetCluster(obproxyClusterId);
    }

    public List<ObproxyServerEntity> listAllObproxyServer() {
        // Returns the servers of every proxy cluster, with no filter by cluster.
        return obproxyServerRepository.findAll();
    }

    /**
     * The read and the save are declared in one transaction, so the status change is written with
     * the entity just loaded.
     */
    @Transactional
    public void updateObProxyClusterLockStatus(Long obproxyClusterId, ObproxyClusterLockStatus status) {
        ObproxyClusterEntity cluster = obproxyService.nullSafeGetCluster(obproxyClusterId);
        cluster.setStatus(status);
        obproxyService.saveObproxyCluster(cluster);
    }

    public void unlockObProxyCluster(Long obproxyClusterId) {
        // Changes only the lock status and passes no other value.
        updateObProxyClusterLockStatus(obproxyClusterId, ObproxyClusterLockStatus.UNLOCK);
    }
}
