/*
 * Maps cluster entities, fetched through ClusterDaoManager, into the Cluster, ClusterInfo, Zone
 * and Server models. ClusterInfo expands zones and their servers. listClusters sorts all clusters
 * by id and pages them in memory. Two transactional methods delete the rows that depend on a
 * cluster and the cluster rows themselves. Running backups are asked from the live cluster through
 * operator factories.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObLicenseRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantZoneUnitQuotaRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObZoneRepository;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Clusters as recorded in the metadb: lookups, listings and removal of the records.
 */
@Slf4j
@Service
public class ClusterService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    /**
     * These repositories serve only the two delete methods; every read goes through
     * clusterDaoManager.
     */
    @Autowired
    private ObClusterRepository obClusterRepository;
    @Autowired
    private ObZoneRepository obZoneRepository;
    @Autowired
    private ObServerRepository obServerRepository;
    @Autowired
    private ObTenantRepository obTenantRepository;
    @Autowired
    private ObTenantZoneUnitQuotaRepository obTenantZoneUnitQuotaRepository;
    @Autowired
    private ObJvmEnvConfigRepository obJvmEnvConfigRepository;
    @Autowired
    private ObLicenseRepository obLicenseRepository;

    /**
     * Fills only the base fields: id, name, ids, type, status, sync status and attributes, with no
     * zones or servers.
     */
    public Cluster nullSafeGetCluster(Long clusterId) {
        return toCluster(clusterDaoManager.nullSafeGetCluster(clusterId), new Cluster());
    }

    /**
     * Same base mapping, with the cluster found by its name together with its cluster id.
     */
    public Cluster nullSafeGetClusterByNameAndObClusterId(String clusterName, Long obClusterId) {
        return toCluster(clusterDaoManager.nullSafeGetByNameAndObClusterId(clusterName, obClusterId), new Cluster());
    }

    /**
     * Unlike nullSafeGetCluster, this also carries the VPC name and the zones, each with its
     * servers.
     */
    public ClusterInfo getClusterInfo(Long clusterId) {
        return toClusterInfo(clusterDaoManager.nullSafeGetCluster(clusterId));
    }

    /**
     * The clusters recorded in this OCP, by id.
     */
    public Page<ClusterInfo> listClusters(ListClusterParam param, Pageable pageable) {
        // All clusters are loaded, mapped and sorted by id before paging, so the order is stable
        // across pages.
        List<ClusterInfo> clusters = clusterDaoManager.allCluster().stream()
                .sorted(Comparator.comparing(ObClusterEntity::getId))
                .map(this::toClusterInfo)
                .collect(Collectors.toList());
        // An unpaged request gets the whole sorted list in one page.
        if (pageable.isUnpaged()) {
            return new PageImpl<>(clusters, pageable, clusters.size());
        }
        // The long offset is clamped to the list size before the int cast. With 25 clusters and
        // page size 10, offset 20 gives items 20 to 24 (five), and offset 30 gives from = to = 25,
        // an empty page. The total stays 25 either way.
        int from = (int) Math.min(pageable.getOffset(), clusters.size());
        int to = Math.min(from + pageable.getPageSize(), clusters.size());
        return new PageImpl<>(clusters.subList(from, to), pageable, clusters.size());
    }

    /**
     * The servers of the cluster, only those of the zone when a zone name is given.
     */
    public List<Server> listServer(Long clusterId, String zoneName) {
        // && binds tighter than ||, so a null zoneName keeps every server. With a name, a server
        // without a zone is dropped.
        return clusterDaoManager.nullSafeGetCluster(clusterId).getServers().stream()
                .filter(server -> zoneName == null
                        || server.getZone() != null && zoneName.equals(server.getZone().getName()))
                .map(this::toServer)
                .collect(Collectors.toList());
    }

    public List<Server> getServerList(Long clusterId) {
        return listServer(clusterId, null);
    }

    /**
     * Deletes the rows that hang off the cluster: its tenants with their unit quotas, its JVM
     * environment and its licences.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteClusterRelatedInfo(Long clusterId) {
        // Tenant ids are gathered first, because the quota rows are deleted by tenant id before
        // the tenants themselves. The whole method is one transaction, and rollbackFor = Exception
        // makes checked exceptions roll it back too.
        List<Long> tenantIds = obTenantRepository.findByObClusterId(clusterId).stream()
                .map(ObTenantEntity::getId)
                .collect(Collectors.toList());
        obTenantZoneUnitQuotaRepository.deleteByTenantIdIn(tenantIds);
        // Runs before the tenant rows are deleted, while they still exist.
        obTenantRepository.clearPrimaryTenant(tenantIds);
        obTenantRepository.deleteByClusterId(clusterId);
        obJvmEnvConfigRepository.deleteByClusterId(clusterId);
        obLicenseRepository.deleteObLicenseInfoEntitiesByClusterId(clusterId);
        log.info("deleted related info of cluster {}, tenants={}", clusterId, tenantIds);
    }

    /**
     * Deletes the cluster with its zones and servers.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteClusterInfo(Long clusterId) {
        // Servers, then zones, then the cluster row, children before the parent. Tenants, JVM
        // settings and licences are removed only by deleteClusterRelatedInfo.
        obServerRepository.deleteByClusterId(clusterId);
        obZoneRepository.deleteByClusterId(clusterId);
        obClusterRepository.deleteById(clusterId);
        log.info("deleted cluster {}", clusterId);
    }

    /**
     * Generic, so toClusterInfo can fill the base fields into a ClusterInfo and keep its type.
     * Attributes are parsed from the stored JSON on every call.
     */
    private <T extends Cluster> T toCluster(ObClusterEntity entity, T cluster) {
        cluster.setId(entity.getId());
        cluster.setName(entity.getName());
        cluster.setObClusterId(entity.getObClusterId());
        cluster.setType(entity.getType());
        cluster.setStatus(entity.getStatus());
        cluster.setSyncStatus(entity.getSyncStatus());
        cluster.setAttributes(ClusterAttributes.from(entity.getAttributesJson()));
        return cluster;
    }

    private ClusterInfo toClusterInfo(ObClusterEntity entity) {
        ClusterInfo info = toCluster(entity, new ClusterInfo());
        // A cluster without a VPC gets a null VPC name rather than an error.
        info.setVpcName(entity.getVpc() == null ? null : entity.getVpc().getName());
        info.setZones(entity.getZones().stream().map(this::toZone).collect(Collectors.toList()));
        return info;
    }

    private Zone toZone(ObZoneEntity entity) {
        Zone zone = new Zone();
        zone.setName(entity.getName());
        // Servers come from the zone entity, so a server reaches the result only through its zone
        // here.
        zone.setServers(entity.getServers().stream().map(this::toServer).collect(Collectors.toList()));
        return zone;
    }

    private Server toServer(ObServerEntity entity) {
        // Copies identity, address, ports and the root server flag; the server's status is not
        // carried over.
        Server server = new Server();
        server.setId(entity.getId());
        server.setHostId(entity.getHostId());
        server.setIp(entity.getIp());
        server.setPort(entity.getPort());
        server.setSqlPort(entity.getSqlPort());
        server.setWithRootserver(entity.getWithRootserver());
        return server;
    }

    /**
     * Whether a data or log backup is running on the cluster now.
     */
    public boolean hasRunningBackupTasks(Long clusterId) {
        // Asks through the user operator factory, found by bean lookup, whereas the two list
        // methods below use the injected system factory.
        com.veldevel.ocp.obsdk.operator.ClusterOperator clusterOperator = com.veldevel.ocp.core.util.BeanUtils
                .getBean(com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory.class)
                .createObOperator(clusterId).cluster();
        // isEmpty treats null as empty, so a null list counts as no tasks. The log backup list is
        // fetched only when no data backup is running.
        return !org.apache.commons.collections4.CollectionUtils.isEmpty(clusterOperator.listRunningDataBackupTasks())
                || !org.apache.commons.collections4.CollectionUtils.isEmpty(clusterOperator.listRunningLogBackupTasks());
    }

    @Autowired
    private com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory systemObOperatorFactory;

    /**
     * The data backup tasks the cluster is running; empty when it reports none.
     */
    public java.util.List<com.veldevel.backup.core.obsdk.model.ObDataBackupTask> listRunningDataBackupTasks(
            Long clusterId) {
        // A null answer becomes an empty list, so callers can iterate without a null check.
        java.util.List<com.veldevel.backup.core.obsdk.model.ObDataBackupTask> tasks =
                systemObOperatorFactory.createObOperator(clusterId).cluster().listRunningDataBackupTasks();
        return tasks == null ? java.util.Collections.emptyList() : tasks;
    }

    /**
     * The log backup tasks the cluster is running; empty when it reports none.
     */
    public java.util.List<com.veldevel.backup.core.obsdk.model.ObLogBackupTask> listRunningLogBackupTasks(
            Long clusterId) {
        // Same null-to-empty rule as the data backup list.
        java.util.List<com.veldevel.backup.core.obsdk.model.ObLogBackupTask> tasks =
                systemObOperatorFactory.createObOperator(clusterId).cluster().listRunningLogBackupTasks();
        return tasks == null ? java.util.Collections.emptyList() : tasks;
    }
}
