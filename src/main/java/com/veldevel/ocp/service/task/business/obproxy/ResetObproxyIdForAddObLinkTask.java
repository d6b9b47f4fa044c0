package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ResetObproxyIdForAddObLinkTask extends ResetObproxyIdTask {

    @Override
    protected Set<Long> getUsedProxyIds(Context ctx) {
        List<Long> obLinkIds = ContextUtils.getContextLongList(ctx, ContextKey.OB_LINK_IDS);
        ObLinkRepository obLinkRepository = BeanUtils.getBean(ObLinkRepository.class);
        List<ObLinkEntity> obLinks = obLinkRepository.findAllById(obLinkIds);
        List<String> relatedObClusterNameSet = obLinks.stream()
            .map(ObLinkEntity::getObClusterName)
            .collect(Collectors.toList());

        // The clusters being operated on are filtered out below; otherwise their own servers'
        // current proxy_ids would land in the used set and every checked server would be queued
        // for a reset.
        Set<Long> obproxyClusterIds = getAllObproxyClusterIdFromContext(ctx);

        List<Long> relatedObProxyClusterIdList = obLinkRepository.findObproxyClusterIdByObClusterNameIn(
            relatedObClusterNameSet)
            .stream()
            .filter(id -> !obproxyClusterIds.contains(id))
            .collect(Collectors.toList());

        ObproxyClusterRepository obproxyClusterRepository = BeanUtils.getBean(ObproxyClusterRepository.class);
        List<ObproxyClusterEntity> relatedObProxyClusters = obproxyClusterRepository.findAllById(
            relatedObProxyClusterIdList);

        // Servers with no obproxy id yet are dropped, so only assigned ids count as taken.
        return relatedObProxyClusters.stream()
            // check all servers of the related obproxy cluster
            .flatMap(cluster -> cluster.getServers().stream())
            .map(ObproxyServerEntity::getObproxyId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    }

    @Override
    protected List<ObproxyServerEntity> getObproxyServersToCheck(Context ctx) {
        // Unlike the base hook, this takes every server of the context's clusters rather than a
        // server id list, then applies the same version test.
        Set<Long> obproxyClusterIds = getAllObproxyClusterIdFromContext(ctx);
        ObproxyClusterRepository obproxyClusterRepository = BeanUtils.getBean(ObproxyClusterRepository.class);
        List<ObproxyClusterEntity> obproxyClusterEntityList = obproxyClusterRepository.findAllById(obproxyClusterIds);
        return obproxyClusterEntityList.stream()
            .flatMap(cluster -> cluster.getServers().stream())
            .filter(server -> ObSdkUtils.versionAfter(server.getVersion(), "4.2.3.0"))
            .collect(Collectors.toList());
    }

    /**
     * Merges the single OBPROXY_CLUSTER_ID value with the OBPROXY_CLUSTER_IDS list, and the set
     * keeps an id present in both only once. An empty single value is ignored, while a non-numeric
     * one makes Long.parseLong throw NumberFormatException.
     */
    private Set<Long> getAllObproxyClusterIdFromContext(Context ctx) {
        Set<Long> operatingObproxyClusterIds = new HashSet<>();
        String obproxyClusterId = ContextUtils.getContextValue(ctx, ContextKey.OBPROXY_CLUSTER_ID);
        if (StringUtils.isNotEmpty(obproxyClusterId)) {
            operatingObproxyClusterIds.add(Long.parseLong(obproxyClusterId));
        }
        operatingObproxyClusterIds.addAll(ContextUtils.getContextLongList(ctx, ContextKey.OBPROXY_CLUSTER_IDS));
        return operatingObproxyClusterIds;
    }

}
