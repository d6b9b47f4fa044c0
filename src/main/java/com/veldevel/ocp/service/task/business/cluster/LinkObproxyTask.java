/*
 * Adds a link from obproxy clusters to an OB cluster, with the link settings read from the task
 * context. run has two independent steps. First, if the cluster loaded by CLUSTER_ID is a standby,
 * it links every CONFIG_URL-mode proxy cluster listed under that cluster's name. Second, if
 * LINK_OBPROXY is set, it links the proxy clusters named in the context: by key through the
 * multi-cluster service when multi-cluster mode is on, and by id otherwise. Both steps send the
 * same parameter built by buildObLinkParam. rollback only logs, so links added by run stay in
 * place.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.mc.operation.model.McObproxyClusterKey;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.ha.mc.McObProxyClusterOperationService;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obproxyops.ObproxyOperationService;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.param.AddObLinkParam;
import com.veldevel.ocp.obproxyops.param.ObLinkParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class LinkObproxyTask implements Subtask {
    @Override
    public String getName() {
        return "Link obproxy";
    }

    @Override
    public int getDefaultTimeout() {
        return 30;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context context) {
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        // The standby step does not depend on the LINK_OBPROXY flag, so for a standby cluster both
        // steps can run in the same call.
        if (ObClusterType.STANDBY == clusterEntity.getType()) {
            List<ObproxyCluster> obproxyClusters = obproxyService.listObproxyClusters(clusterEntity.getName());
            // Only proxies in CONFIG_URL work mode are kept, and distinct drops repeated ids, so
            // ids [3, 3, 5] become [3, 5] before the batch call.
            List<Long> obproxyClusterIds = obproxyClusters.stream().filter(t -> t.getWorkMode() == ObproxyWorkMode.CONFIG_URL)
                    .map(ObproxyCluster::getId).distinct().collect(Collectors.toList());
            addObLink(context, obproxyClusterIds);
        }

        boolean linkObproxy = ContextUtils.getContextBooleanValue(context, ContextKey.LINK_OBPROXY);
        if (linkObproxy) {
            // The deployment mode decides which context entry is read: MC_OBPROXY_CLUSTER_KEYS (a
            // JSON list of keys) or OBPROXY_CLUSTER_IDS (ids).
            if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
                List<McObproxyClusterKey> mcObproxyClusterKeys = ContextUtils.getContextListJsonType(context, ContextKey.MC_OBPROXY_CLUSTER_KEYS,
                        McObproxyClusterKey.class);
                addObLinkForMc(context, mcObproxyClusterKeys);
            } else {
                List<Long> obproxyClusterIds = ContextUtils.getContextLongList(context, ContextKey.OBPROXY_CLUSTER_IDS);
                addObLink(context, obproxyClusterIds);
            }
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("need to do nothing when rollback");
        return context;
    }

    /**
     * CollectionUtils.isEmpty is true for both null and empty lists, so in either case the method
     * logs and returns without looking up the service or sending a request.
     */
    private void addObLink(Context context, List<Long> obproxyClusterIds) {
        if (CollectionUtils.isEmpty(obproxyClusterIds)) {
            log.info("obproxyClusterIds is empty");
            return;
        }
        ObproxyOperationService obproxyOperationService = BeanUtils.getBean(ObproxyOperationService.class);

        ObLinkParam obLink = buildObLinkParam(context);

        log.info("Add ob link {}, obproxy cluster ids {}", obLink, obproxyClusterIds);

        obproxyOperationService.batchAddObLink(AddObLinkParam.builder()
                .obproxyClusterIds(obproxyClusterIds)
                .obLink(obLink)
                .build());
    }

    /**
     * Works the same way as addObLink but addresses proxy clusters by key through the
     * multi-cluster operation service; a null or empty key list returns early.
     */
    private void addObLinkForMc(Context context, List<McObproxyClusterKey> obProxyClusterKeys) {
        if (CollectionUtils.isEmpty(obProxyClusterKeys)) {
            log.info("obProxyClusterKeys is empty");
            return;
        }
        McObProxyClusterOperationService mcObProxyClusterOperationService
                = BeanUtils.getBean(McObProxyClusterOperationService.class);

        ObLinkParam obLink = buildObLinkParam(context);

        log.info("Add ob link {}, obproxy cluster keys {}", obLink, obProxyClusterKeys);
        mcObProxyClusterOperationService.batchAddObLink(AddObLinkParam.builder()
                .obproxyClusterKeyList(obProxyClusterKeys)
                .obLink(obLink)
                .build());
    }

    /**
     * The cluster name and OB cluster id come from CLUSTER_NAME and OB_CLUSTER_ID in the context,
     * not from the entity that run loads. The username is fixed to "proxyro" for every link.
     */
    private ObLinkParam buildObLinkParam(Context context) {
        String clusterName = ContextUtils.getContextValue(context, ContextKey.CLUSTER_NAME);
        Long obClusterId = ContextUtils.getContextLongValue(context, ContextKey.OB_CLUSTER_ID);

        ObLinkParam obLink = new ObLinkParam();
        obLink.setClusterName(clusterName);
        obLink.setObClusterId(obClusterId);
        obLink.setUsername("proxyro");
        return obLink;
    }
}
