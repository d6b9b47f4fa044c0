/*
 * Reads proxy-cluster rows through Spring Data repositories and maps them to API models; it also
 * saves clusters and deletes their links. Single lookups go through nullSafeGetCluster, which
 * turns a missing id into NotFoundException, while the list calls do not use it. getObproxyCluster
 * and both list forms convert through the private toModel pair: the cluster version copies scalar
 * fields and builds its server list with the static server version.
 */
package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.model.obproxy.ObproxyServer;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.stereotype.Service;

/**
 * Proxy clusters as kept in the metadb: lookups, saves and database-cluster links. Nothing here
 * talks to a running proxy.
 */
@Slf4j
@Service
public class ObproxyService {

    /**
     * Both repositories are field-injected, so they stay null in an instance built with new
     * outside Spring.
     */
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;
    @Autowired
    private ObLinkRepository obLinkRepository;

    /**
     * A missing id raises NotFoundException (OBPROXY_CLUSTER_NOT_FOUND).
     */
    public ObproxyClusterEntity nullSafeGetCluster(Long clusterId) {
        return obproxyClusterRepository.findById(clusterId).orElseThrow(
                () -> new NotFoundException(ErrorCodes.OBPROXY_CLUSTER_NOT_FOUND, clusterId));
    }

    public ObproxyClusterEntity saveObproxyCluster(ObproxyClusterEntity entity) {
        // saveAndFlush writes the row at once, so generated ids and constraint failures show up
        // when this call returns.
        return obproxyClusterRepository.saveAndFlush(entity);
    }

    public ObproxyCluster getObproxyCluster(Long clusterId) {
        return toModel(nullSafeGetCluster(clusterId));
    }

    /**
     * Every proxy cluster, in one page.
     */
    public Page<ObproxyCluster> listObproxyClusters() {
        // Loads every row and wraps the whole list in one unpaged PageImpl, so the page total
        // equals the list size.
        return new PageImpl<>(obproxyClusterRepository.findAll().stream()
                .map(this::toModel).collect(Collectors.toList()));
    }

    /**
     * Proxy clusters linked to the database cluster with this name.
     */
    public List<ObproxyCluster> listObproxyClusters(String obClusterName) {
        // Unlike getObproxyCluster, this raises no NotFoundException; whatever the repository
        // returns is mapped as it is.
        return obproxyClusterRepository.findByObClusterName(obClusterName).stream()
                .map(this::toModel).collect(Collectors.toList());
    }

    /**
     * Removes the proxy cluster's links to the database cluster with this name and any of these
     * cluster ids; links that do not exist are ignored.
     */
    public void deleteObLinks(Long obproxyClusterId, String obClusterName, List<Long> obClusterIds) {
        obLinkRepository.deleteByObproxyClusterAndObCluster(obproxyClusterId, obClusterName, obClusterIds);
        // Logged after the delete, so a delete that throws leaves no log line.
        log.info("Deleted ob links of obproxy cluster {} to {} {}", obproxyClusterId, obClusterName, obClusterIds);
    }

    private ObproxyCluster toModel(ObproxyClusterEntity entity) {
        ObproxyCluster cluster = new ObproxyCluster();
        cluster.setId(entity.getId());
        cluster.setName(entity.getName());
        cluster.setWorkMode(entity.getWorkMode());
        // A cluster without a VPC gets a null VPC name instead of failing on the missing entity.
        cluster.setVpcName(entity.getVpc() == null ? null : entity.getVpc().getName());
        cluster.setMinObProxyVersion(entity.getMinObProxyVersion());
        // Servers are sorted by id so the model order does not depend on how the entity collection
        // was loaded; for ids 7, 3 and 5 the list comes out 3, 5, 7.
        cluster.setObproxies(entity.getServers().stream()
                .sorted(Comparator.comparing(ObproxyServerEntity::getId))
                .map(ObproxyService::toModel).collect(Collectors.toList()));
        return cluster;
    }

    /**
     * Only id, host id and IP are copied; no other server column reaches the model.
     */
    private static ObproxyServer toModel(ObproxyServerEntity entity) {
        ObproxyServer server = new ObproxyServer();
        server.setId(entity.getId());
        server.setHostId(entity.getHostId());
        server.setIp(entity.getIp());
        return server;
    }
}
