/*
 * Changes the proxyro password on one OBProxy cluster in a multi-cluster setup. run reads the
 * proxy cluster from MC_OBPROXY_CLUSTER_INFOS and the new password from the context. It also
 * builds a map from OCP cluster id to the ids of the OB clusters listed under OB_CLUSTER_INFOS. If
 * the proxy cluster belongs to the current OCP cluster, the change is made locally, with a scope
 * chosen by the proxy's version. Otherwise the owning OCP cluster is asked to make it, together
 * with that owner's OB cluster ids. The task cannot be skipped, and its rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.obproxy.ObproxyOperationHelper;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;
import com.veldevel.ocp.service.task.business.obproxy.ChangeOdpProxyroPasswdTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class McChangeOdpProxyroPasswdTask implements Subtask {

    public String getName() {
        return "Mc change obproxy cluster password";
    }

    public int getDefaultTimeout() {
        return 600;
    }

    public Context run(Context ctx) {
        String obproxyJson = ContextUtils.getContextParallelValue(ctx, ContextKey.MC_OBPROXY_CLUSTER_INFOS);
        ObproxyCluster obproxyCluster = JsonUtils.fromJson(obproxyJson, ObproxyCluster.class);
        log.info("Begin to change obproxy cluster:{} proxyro password", obproxyCluster.getName());

        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        String newPasswd = ContextUtils.getContextValue(ctx, ContextKey.OBPROXY_PROXYRO_PASSWORD);

        // Looking up the proxy cluster's owner in this map yields the OB cluster ids managed by
        // the same OCP cluster, or null when none of the listed clusters belong to it.
        Map<Long, List<Long>> ocpCluster2ObCluster = buildOcpClusterObClusterMap(ctx);
        Long ocpClusterId = obproxyCluster.getOcpCluster().getId();

        if (currentOcpClusterId.equals(ocpClusterId)) {
            ObproxyDaoManager obproxyDaoManager = BeanUtils.getBean(ObproxyDaoManager.class);
            ObproxyClusterEntity clusterEntity = obproxyDaoManager.nullSafeGetCluster(obproxyCluster.getId());
            // When isAfterObProxy4 holds, the password is changed only for the given OB cluster
            // ids; otherwise the global-scope call is used, with no cluster list.
            if (ObproxyOperationHelper.isAfterObProxy4(clusterEntity)) {
                ChangeOdpProxyroPasswdTask.changeProxyroPasswordClusterScope(clusterEntity, newPasswd,
                        ocpCluster2ObCluster.get(ocpClusterId));
            } else {
                ChangeOdpProxyroPasswdTask.changeProxyroPasswordGlobalScope(clusterEntity, newPasswd);
            }
        } else {
            McOperationTaskHelper.updateRemoteObProxyProxyroPasswd(obproxyCluster.getId(),
                    obproxyCluster.getOcpCluster().getId(), ctx, ocpCluster2ObCluster.get(ocpClusterId), newPasswd);
        }


        log.info("Success to change obproxy cluster:{} proxyro password", obproxyCluster.getName());
        return ctx;
    }

    /**
     * Groups the OB cluster JSON list by owning OCP cluster. For example, clusters 10 and 11 owned
     * by OCP cluster 1, plus cluster 20 owned by OCP cluster 2, give {1: [10, 11], 2: [20]}. A
     * null or empty list yields an empty map.
     */
    private Map<Long, List<Long>> buildOcpClusterObClusterMap(Context ctx) {
        Map<Long, List<Long>> ocpCluster2ObCluster = new HashMap<>();
        List<String> obClusterJson = ContextUtils.getContextList(ctx, ContextKey.OB_CLUSTER_INFOS);
        if (CollectionUtils.isEmpty(obClusterJson)) {
            return ocpCluster2ObCluster;
        }
        List<ClusterInfo> clusterInfoList = obClusterJson.stream().map(
                json -> JsonUtils.fromJson(json, ClusterInfo.class)).collect(Collectors.toList());
        Map<OcpClusterView, List<ClusterInfo>> collect =
                clusterInfoList.stream().collect(Collectors.groupingBy(Cluster::getOcpCluster));
        collect.forEach((k, v) -> ocpCluster2ObCluster.put(k.getId(),
                v.stream().map(Cluster::getId).collect(Collectors.toList())));
        return ocpCluster2ObCluster;
    }

    @Override
    public Context rollback(Context ctx) {
        // There is nothing to be rollbacked.
        return ctx;
    }

    public boolean prohibitSkip() {
        return true;
    }

    public void cancel() {
        // do nothing
    }
}
