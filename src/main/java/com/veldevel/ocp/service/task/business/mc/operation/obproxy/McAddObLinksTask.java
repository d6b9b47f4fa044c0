/*
 * Links one obproxy cluster to ob clusters given as "name:id" identifiers in the context.
 * buildObLinks drops identifiers that already have a link, whether an ObLinkEntity of the obproxy
 * cluster or a multi-cluster link under the current ocp cluster. It then splits the rest into
 * local entities for ob clusters managed here and McObLink records for the others. run records the
 * identifiers it adds, saves both kinds of link, and publishes a cache refresh event for the
 * affected cluster names. rollback deletes links for each recorded identifier.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.distributed.event.DistributedEventManager;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObLink;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class McAddObLinksTask implements Subtask {

    /**
     * Context key listing the identifiers that runs of this task added; rollback reads only this
     * list.
     */
    private static final String ADDED_OB_IDENTIFIERS = "added_ob_identifiers";

    @Override
    public String getName() {
        return "Add ob links";
    }

    @Override
    public int getDefaultTimeout() {
        // Twenty minutes, in seconds.
        return 20 * 60;
    }

    @Override
    public Context run(Context context) {
        Long obproxyClusterId = ContextUtils.getContextLongValue(context, ContextKey.OBPROXY_CLUSTER_ID);
        List<String> obIdentifiers = ContextUtils.getContextList(context, ContextKey.OB_CLUSTER_NAME_AND_IDS);
        Pair<List<ObLinkEntity>, List<McObLink>> localAndRemoteObLinks = buildObLinks(obproxyClusterId, obIdentifiers);
        List<ObLinkEntity> localObLinks = localAndRemoteObLinks.getLeft();
        List<McObLink> remoteObLinks = localAndRemoteObLinks.getRight();

        // Local names come first, then remote names; the combined list drives both the log and the
        // refresh event.
        List<String> clusterNames = localObLinks.stream().map(ObLinkEntity::getObClusterName)
                .collect(Collectors.toList());
        clusterNames.addAll(remoteObLinks.stream().map(McObLink::getObClusterName).collect(Collectors.toList()));
        log.info("Begin to add ob link for obproxy cluster {} and ob clusters {}", obproxyClusterId, clusterNames);
        // Rollback removes only the links that a run of this task added; links made before stay.
        List<String> addedObIdentifiers =
                new ArrayList<>(Objects.requireNonNullElse(context.getList(ADDED_OB_IDENTIFIERS), List.of()));
        // Identifiers are recorded before any save, so rollback still reaches links from a save
        // that failed partway. Entries from earlier runs are kept and appended to, so the list can
        // hold repeats.
        localObLinks.forEach(link -> addedObIdentifiers.add(link.getObIdentifier()));
        remoteObLinks.forEach(link -> addedObIdentifiers.add(link.getObIdentifier()));
        context.putList(ADDED_OB_IDENTIFIERS, addedObIdentifiers);
        if (CollectionUtils.isNotEmpty(localObLinks)) {
            // All local links are saved in one batch and flushed at once.
            Beans.obLinkRepository().saveAllAndFlush(localObLinks);
        }

        if (CollectionUtils.isNotEmpty(remoteObLinks)) {
            McObProxyClusterOperationManager mcObProxyClusterOperationManager =
                    OcpMultiClusterOperationManagers.getLeaderMcObProxyClusterOperationManager();
            // Multi-cluster links are saved one at a time through the leader's manager.
            remoteObLinks.forEach(mcObProxyClusterOperationManager::saveMcObLink);
        }
        DistributedEventManager eventManager =
                BeanUtils.getBean(DistributedEventManager.class);
        // The event is sent even when both lists are empty, and it then carries an empty name
        // list.
        eventManager.publishEvent(new RefreshClusterCacheEvent(clusterNames));
        return context;
    }

    private Pair<List<ObLinkEntity>, List<McObLink>> buildObLinks(Long obproxyClusterId, List<String> obIdentifiers) {
        // Every local link gets the default read-only proxy username from the property manager.
        String proxyroUserName = Beans.propertyManager().getObProxyReadonlyDefaultUsername();
        ObproxyClusterEntity obproxyClusterEntity = Beans.obproxyService().nullSafeGetCluster(obproxyClusterId);
        Set<String> linkedObIdentifiers = new HashSet<>();
        Set<ObLinkEntity> obLinks = obproxyClusterEntity.getObLinks();
        if (CollectionUtils.isNotEmpty(obLinks)) {
            linkedObIdentifiers
                    .addAll(obLinks.stream().map(ObLinkEntity::getObIdentifier).collect(Collectors.toSet()));
        }
        McObProxyClusterOperationManager mcObProxyClusterOperationManager =
                OcpMultiClusterOperationManagers.getMcObProxyClusterOperationManagerPreferLeader();
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
        // Multi-cluster links of this obproxy cluster under the current ocp cluster also count as
        // linked, so neither kind of link is created twice.
        List<McObLink> linkedMcObLinks =
                mcObProxyClusterOperationManager.listMcObLinks(currentOcpClusterId, obproxyClusterId);
        linkedObIdentifiers
                .addAll(linkedMcObLinks.stream().map(McObLink::getObIdentifier).collect(Collectors.toSet()));

        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        List<ObLinkEntity> obLinkEntityList = new ArrayList<>();
        List<McObLink> mcObLinks = new ArrayList<>();
        for (String obIdentifier : obIdentifiers) {
            // Example: with "obA:1" already linked, the input ["obA:1", "obB:2"] builds a link
            // only for obB with id 2.
            if (linkedObIdentifiers.contains(obIdentifier)) {
                continue;
            }
            // identifier is "clusterName:obClusterId"
            String[] nameAndId = obIdentifier.split(":");
            String clusterName = nameAndId[0];
            // An identifier without a numeric part after the colon throws here and stops the whole
            // build.
            Long obClusterId = Long.parseLong(nameAndId[1]);
            McObCluster mcObCluster =
                    mcObClusterOperationManager.getMcObClusterByNameAndObClusterId(clusterName, obClusterId);
            // ob clusters managed by another ocp cluster are linked through the multi-cluster manager
            if (!currentOcpClusterId.equals(mcObCluster.getOcpClusterId())) {
                McObLink obLink = McObLink.builder().ocpClusterId(currentOcpClusterId).obproxyClusterId(obproxyClusterId)
                        .obClusterName(clusterName).obClusterId(obClusterId)
                        .build();
                mcObLinks.add(obLink);
                continue;
            }
            ObLinkEntity entity = new ObLinkEntity();
            // The entity references the loaded obproxy cluster entity, which ties the saved link
            // to that cluster.
            entity.setObproxyCluster(obproxyClusterEntity);
            entity.setObClusterId(obClusterId);
            entity.setObClusterName(clusterName);
            entity.setUsername(proxyroUserName);
            obLinkEntityList.add(entity);
        }
        return Pair.of(obLinkEntityList, mcObLinks);
    }

    @Override
    public Context rollback(Context context) {
        Long obproxyClusterId = ContextUtils.getContextLongValue(context, ContextKey.OBPROXY_CLUSTER_ID);
        // If run recorded nothing, the list is empty and rollback deletes nothing.
        List<String> obIdentifiers = Objects.requireNonNullElse(context.getList(ADDED_OB_IDENTIFIERS), List.of());
        ObproxyService obproxyService = Beans.obproxyService();
        McObProxyClusterOperationManager mcObProxyClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObProxyClusterOperationManager();
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();

        obIdentifiers.forEach(obIdentifier -> {
            String[] nameAndId = obIdentifier.split(":");
            String clusterName = nameAndId[0];
            Long obClusterId = Long.parseLong(nameAndId[1]);
            log.info("Try to delete ob link: ob {}, obproxy {}.", clusterName, obproxyClusterId);
            // Each identifier gets both deletions, because the recorded list does not say whether
            // its link was local or multi-cluster.
            mcObProxyClusterOperationManager.deleteMcObLink(currentOcpClusterId, obproxyClusterId, clusterName);
            obproxyService.deleteObLinks(obproxyClusterId, clusterName, Collections.singletonList(obClusterId));
        });
        return context;
    }

    /**
     * Nothing to stop; run has no long-lived work to interrupt.
     */
    @Override
    public void cancel() {

    }
}
