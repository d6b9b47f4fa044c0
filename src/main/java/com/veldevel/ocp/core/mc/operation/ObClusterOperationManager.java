package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.Optional;

/**
 * The database clusters of one management instance, read from its metadb.
 */
public class ObClusterOperationManager {

    public Optional<ObClusterEntity> getObClusterEntity(Long clusterId) {
        return BeanUtils.getBean(ClusterDaoManager.class).tryGetObClusterById(clusterId);
    }
}
