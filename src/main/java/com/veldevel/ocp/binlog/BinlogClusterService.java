/*
 * Reads binlog clusters from the metadb and assembles each into a fully populated BinlogCluster.
 * Converting one cluster entity issues a query for its servers, a query for its tenant binlog
 * instances, and one host lookup per server to get that server's inner IP. The three toModel
 * overloads chain, so listing, finding by name and getting by id all return complete clusters.
 * Every method here only reads.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.binlog.model.BinlogServer;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogClusterRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogServerRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.ObTenantBinlogServiceRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The binlog clusters stored in the metadb, each with its servers (the IP of a server is the inner
 * IP of its host).
 */
@Service
public class BinlogClusterService {

    @Autowired
    private BinlogClusterRepository binlogClusterRepository;

    @Autowired
    private BinlogServerRepository binlogServerRepository;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private ObTenantBinlogServiceRepository obTenantBinlogServiceRepository;

    /**
     * Converts each cluster in turn. For example, 3 clusters of 2 servers each take 1 + 3×(1 + 1 +
     * 2) = 13 queries.
     */
    public List<BinlogCluster> listBinlogClusters() {
        return binlogClusterRepository.findAll().stream().map(this::toModel).toList();
    }

    /**
     * Empty when no cluster has that name.
     */
    public Optional<BinlogCluster> findBinlogClusterByName(String name) {
        return binlogClusterRepository.findByName(name).map(this::toModel);
    }

    /**
     * An unknown id is a COMMON_NOT_FOUND error.
     */
    public BinlogCluster getBinlogCluster(Long id) {
        // notFound raises the error for a missing row, so toModel never receives null.
        BinlogClusterEntity entity = binlogClusterRepository.findById(id).orElse(null);
        ExceptionUtils.notFound(entity != null, "binlog cluster", id);
        return toModel(entity);
    }

    private BinlogCluster toModel(BinlogClusterEntity entity) {
        List<BinlogServer> servers = binlogServerRepository.findAllByClusterId(entity.getId()).stream()
                .map(this::toModel).toList();
        List<BinlogInstance> instances = obTenantBinlogServiceRepository.findAllByBinlogClusterId(entity.getId())
                .stream().map(this::toModel).toList();
        return BinlogCluster.builder().id(entity.getId()).name(entity.getName()).servers(servers)
                .instances(instances).build();
    }

    private BinlogInstance toModel(ObTenantBinlogServiceEntity entity) {
        // The binlog service row must link to a tenant, since getTenant() is dereferenced for both
        // ids.
        BinlogInstance.Tenant tenant =
                new BinlogInstance.Tenant(entity.getTenant().getClusterId(), entity.getTenant().getId());
        return BinlogInstance.builder().id(entity.getId()).name(entity.getBinlogInstanceName()).tenant(tenant)
                .build();
    }

    private BinlogServer toModel(BinlogServerEntity entity) {
        // A host id with no matching host row gives a null ip rather than an error.
        String ip = hostRepository.findById(entity.getHostId()).map(HostEntity::getInnerIpAddress).orElse(null);
        return BinlogServer.builder().id(entity.getId()).hostId(entity.getHostId()).ip(ip).port(entity.getPort())
                .build();
    }
}
