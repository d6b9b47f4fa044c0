/*
 * Base step that rewrites a cluster's stored rootserver JSON. Subclasses decide through needUpdate
 * whether the cluster needs it and supply the ObOperator used to query the live rootserver list.
 * run loads the cluster, and when an update is needed builds the JSON with ClusterModelMapper and
 * saves it. It mirrors the JSON to McObClusterAdapter when multi-cluster mode is on, then
 * publishes a cache refresh event. The database write always comes before the mirror and the
 * event.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.McObClusterAdapter;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.task.business.cluster.helper.ObCommonUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public abstract class UpdateRsListTask implements Subtask {

    /**
     * to check if the rootserver list of the cluster should be updated
     *
     * @param cluster ob cluster entity info
     * @return whether to update the rootserver list
     */
    public abstract boolean needUpdate(ObClusterEntity cluster);

    /**
     * Called only when needUpdate returns true; the returned operator is handed to
     * ObCommonUtils.getRsList to read the rootserver list.
     */
    public abstract ObOperator getObOperator(Context context);

    /**
     * default 60
     *
     * @return timeout
     */
    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        // The id may arrive under either CLUSTER_ID or CLUSTER_IDS; whichever supplies it, the
        // value must parse as a single long.
        String clusterIdStr = context.get(ContextKey.CLUSTER_ID.getValue(), ContextKey.CLUSTER_IDS.getValue());
        // Fails with a NullPointerException when neither key is present, before parseLong could
        // fail on null.
        Validate.notNull(clusterIdStr);
        Long clusterId = Long.parseLong(clusterIdStr);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // When no update is needed the context is returned untouched and the operator is never
        // requested.
        if (needUpdate(cluster)) {
            List<RootServer> rsList = getRsList(context);

            // The JSON combines the cluster name, its obClusterId and type with the freshly
            // queried list.
            String rsJson = ClusterModelMapper.buildRootserverJson(cluster.getName(), cluster.getObClusterId(),
                    cluster.getType(), rsList);
            log.info("assembled rootserver_json={}", rsJson);

            clusterDaoManager.updateRootServerJson(clusterId, rsJson);
            log.info("update rootserver_json success, clusterName={}, obClusterId={}",
                    cluster.getName(), cluster.getObClusterId());

            OcpClusterProperty ocpClusterProperty = BeanUtils.getBean(OcpClusterProperty.class);
            McObClusterAdapter mcObClusterAdapter = BeanUtils.getBean(McObClusterAdapter.class);
            // Both beans are fetched in every case, but the mirror call happens only in
            // multi-cluster mode, after the local write has succeeded.
            if (ocpClusterProperty.isMultiClusterModeEnabled()) {
                mcObClusterAdapter.updateRootServerJson(cluster.getName(),
                        cluster.getObClusterId(), cluster.getType().name(), rsJson);
            }
            DistributedEventPublisher distributedEventPublisher = BeanUtils.getBean(DistributedEventPublisher.class);
            // The refresh event is published in both modes, after all writes.
            distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(cluster.getName()));
        }
        return context;
    }

    /**
     * The previous rootserver JSON is not kept, so rollback cannot restore it.
     */
    @Override
    public Context rollback(Context context) {
        log.info("do nothing when rollback");
        return context;
    }

    private List<RootServer> getRsList(Context context) {
        ObOperator operator = getObOperator(context);
        return ObCommonUtils.getRsList(operator);
    }
}
