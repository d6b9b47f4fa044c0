/*
 * Resolves the metadata entity id of an OB cluster from the cluster name stored in the context and
 * the given OB cluster id.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.Optional;

public class OcpClusterUtils {

    public static final Long nullSafeGetOcpObClusterId(Context context, Long obClusterId) {
        // CLUSTER_NAME must already be in the context, because the lookup matches on both the name
        // and the id.
        String clusterName = context.get(ContextKey.CLUSTER_NAME);

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        Optional<ObClusterEntity> find = clusterDaoManager.getByNameAndObClusterId(clusterName, obClusterId);
        // No match fails through ExceptionUtils.require with OB_CLUSTER_NAME_ID_NOT_FOUND,
        // carrying the name and the id.
        ExceptionUtils.require(find.isPresent(), ErrorCodes.OB_CLUSTER_NAME_ID_NOT_FOUND, clusterName, obClusterId);
        return find.get().getId();
    }
}
