/*
 * Chooses how observers start for a cluster: SHARED_STORAGE only when the cluster mode is
 * DISTRIBUTED_SHARED_STORAGE, and NORMAL otherwise, including when no entity is given.
 */
package com.veldevel.ocp.service.task.business.cluster.helper;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;

public final class ObServerStartupModeHelper {

    private ObServerStartupModeHelper() {}

    public static ObServerStartupMode startupModeFor(ObClusterEntity entity) {
        if (entity == null) {
            return ObServerStartupMode.NORMAL;
        }

        // Compared with ==, so a null cluster mode also falls to NORMAL.
        return entity.getClusterMode() == ClusterMode.DISTRIBUTED_SHARED_STORAGE
                ? ObServerStartupMode.SHARED_STORAGE
                : ObServerStartupMode.NORMAL;
    }
}
