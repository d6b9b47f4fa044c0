/*
 * Rolls back a multi-cluster obproxy flow in which `run` does nothing and `rollback` undoes the
 * ob-link setup. `rollback` reads the obproxy cluster keys and the ob cluster names from the task
 * context. For each key it either deletes the links and unlocks the obproxy cluster in this node's
 * own metadata, or does both through the operation managers of the other OCP cluster. Keys are
 * handled one after another, and any exception thrown inside the loop stops the keys that follow.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.mc.operation.McObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.ObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObproxyClusterKey;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Does nothing on run; on rollback deletes the ob links of the given ob clusters and unlocks each obproxy cluster,
 * either in the local database or through the ocp cluster owning it.
 */
@Slf4j
public class McPrepareAddObLinkTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare add ob link task";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    /**
     * Prefers the key list in MC_OBPROXY_CLUSTER_KEYS and falls back to the single JSON key in
     * MC_OBPROXY_CLUSTER_KEY. If neither is present, nothing is deleted or unlocked.
     */
    @Override
    public Context rollback(Context ctx) {
        List<McObproxyClusterKey> obProxyClusterKeys =
                ContextUtils.getContextListJsonType(ctx, ContextKey.MC_OBPROXY_CLUSTER_KEYS, McObproxyClusterKey.class);
        if (CollectionUtils.isEmpty(obProxyClusterKeys)) {
            String obproxyClusterKey = ContextUtils.getContextValue(ctx, ContextKey.MC_OBPROXY_CLUSTER_KEY);
            if (StringUtils.isEmpty(obproxyClusterKey)) {
                return ctx;
            }
            // Wraps the single key in a one-element list so that the loop below handles both
            // context shapes the same way.
            obProxyClusterKeys = Lists.newArrayList(JsonUtils.fromJson(obproxyClusterKey, McObproxyClusterKey.class));
        }

        // The same ob cluster names are used for every obproxy cluster key.
        List<String> clusterNames = ContextUtils.getContextList(ctx, ContextKey.CLUSTER_NAMES);
        ObproxyDaoManager obproxyDaoManager = BeanUtils.getBean(ObproxyDaoManager.class);
        ObLinkRepository obLinkRepository = BeanUtils.getBean(ObLinkRepository.class);
        McObProxyClusterOperationManager mcObProxyClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObProxyClusterOperationManager();
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();

        log.info("Delete ob links, obproxy clusters:{}, ob clusters:{}", obProxyClusterKeys, clusterNames);
        obProxyClusterKeys.forEach(key -> {
            // A key whose ocpClusterId equals this node's OCP cluster id is handled with the local
            // repository and DAO. Any other id, including a null one, takes the remote path.
            if (currentOcpClusterId.equals(key.getOcpClusterId())) {
                // delete ob links of the given ob clusters for this obproxy cluster
                obLinkRepository.deleteByObproxyClusterAndObClusterNameIn(key.getObproxyClusterId(), clusterNames);
                // unlock this obproxy cluster
                obproxyDaoManager.updateObproxyClusterLockStatus(key.getObproxyClusterId(),
                        ObproxyClusterLockStatus.UNLOCK);
            } else {
                // Remote links are deleted one ob cluster name at a time through the leader's
                // manager, and only then is the cluster unlocked through the owning cluster's
                // manager. For example, with current cluster 1, key (ocp 2, proxy 20) and names
                // [a, b], this makes two deleteMcObLink calls, then one unlock via cluster 2.
                clusterNames.forEach(clusterName -> mcObProxyClusterOperationManager.deleteMcObLink(key.getOcpClusterId(),
                        key.getObproxyClusterId(),
                        clusterName));
                ObProxyClusterOperationManager obProxyClusterOperationManager =
                        OcpMultiClusterOperationManagers.getObProxyClusterOperationManager(key.getOcpClusterId());
                obProxyClusterOperationManager.unlockObProxyCluster(key.getObproxyClusterId());
            }
            log.info("Delete ob links and unlock for obproxy cluster {} success", key);
        });
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
