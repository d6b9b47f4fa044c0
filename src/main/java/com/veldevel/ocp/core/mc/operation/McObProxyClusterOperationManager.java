package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.model.McObLink;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository;
import com.veldevel.ocp.obproxyops.ObproxyService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The links between proxy clusters and database clusters of all management instances, as the
 * leader records them. With this server the only instance, they are the links of its own metadb.
 */
@Component
@RequiredArgsConstructor
public class McObProxyClusterOperationManager {

    private final ObproxyService obproxyService;
    private final ObLinkRepository obLinkRepository;
    private final OcpClusterManager ocpClusterManager;

    /**
     * Empty for a proxy cluster of another instance.
     */
    public List<McObLink> listMcObLinks(Long ocpClusterId, Long obproxyClusterId) {
        if (!ocpClusterManager.getCurrentOcpClusterId().equals(ocpClusterId)) {
            return Collections.emptyList();
        }
        return obproxyService.nullSafeGetCluster(obproxyClusterId).getObLinks().stream()
                .map(link -> McObLink.builder()
                        .ocpClusterId(ocpClusterId)
                        .obproxyClusterId(obproxyClusterId)
                        .obClusterName(link.getObClusterName())
                        .obClusterId(link.getObClusterId())
                        .build())
                .collect(Collectors.toList());
    }

    public void deleteMcObLink(Long ocpClusterId, Long obproxyClusterId, String obClusterName) {
        if (ocpClusterManager.getCurrentOcpClusterId().equals(ocpClusterId)) {
            obLinkRepository.deleteByObproxyClusterAndObClusterNameIn(obproxyClusterId,
                    Collections.singletonList(obClusterName));
        }
    }

    /**
     * Records the link in the metadb of the instance that manages the proxy cluster (this server).
     */
    public void saveMcObLink(McObLink mcObLink) {
        ObLinkEntity entity = new ObLinkEntity();
        entity.setObproxyCluster(obproxyService.nullSafeGetCluster(mcObLink.getObproxyClusterId()));
        entity.setObClusterName(mcObLink.getObClusterName());
        entity.setObClusterId(mcObLink.getObClusterId());
        obLinkRepository.save(entity);
    }
}
