/*
 * Acts as the data-access layer for the cluster, zone and server tables, passing each call to one
 * of four repositories. Most methods are one-line delegations. The added logic is the
 * primary-cluster filter, the address lookup that first narrows by IP and then matches full
 * addresses, and the zone delete that removes servers before the zone. Lookups come in three
 * forms: Optional-returning, null-returning and nullSafe ones that throw NotFoundException with a
 * specific error code. deleteZoneAndServer is the only method here marked transactional; for other
 * writes, transactions are left to the repository or the caller.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObZoneRepository;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and writes the cluster, zone and server rows in the metadb. The nullSafe lookups throw
 * NotFoundException instead of returning nothing.
 */
@Slf4j
@Component
public class ClusterDaoManager {

    @Autowired
    private ObClusterRepository obClusterRepository;
    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;
    @Autowired
    private ObZoneRepository obZoneRepository;
    @Autowired
    private ObServerRepository obServerRepository;

    /**
     * Loads every cluster row with no filtering, standbys and abandoned clusters included.
     */
    public List<ObClusterEntity> allCluster() {
        return obClusterRepository.findAll();
    }

    /**
     * Returns only the ids, so callers that need just identity avoid loading whole entities.
     */
    public List<Long> allClusterIds() {
        return obClusterRepository.findAllIds();
    }

    public List<ObClusterOverview> allClusterOverviews() {
        // Copied into a new ArrayList, so the caller gets a list it can change whatever type
        // findAll returns.
        return new ArrayList<>(obClusterOverviewRepository.findAll());
    }

    /**
     * Names of the given clusters, each once: clusters of a primary/standby group share a name.
     */
    public List<String> clusterNamesByIds(Collection<Long> clusterIds) {
        return obClusterRepository.findNamesByIdIn(clusterIds);
    }

    /**
     * All clusters with this name: the primary and its standbys.
     */
    public List<ObClusterEntity> listClusters(String clusterName) {
        return obClusterRepository.findByName(clusterName);
    }

    /**
     * Ids without a row are simply absent from the result; no exception is raised.
     */
    public List<ObClusterEntity> listObClusterByIdIn(Collection<Long> clusterIds) {
        return obClusterRepository.findAllByIdIn(clusterIds);
    }

    public boolean isClusterExist(String clusterName) {
        // True if any row has this name, whatever its type or status.
        return obClusterRepository.existsByName(clusterName);
    }

    public boolean isClusterNotExist(String clusterName) {
        return !isClusterExist(clusterName);
    }

    /**
     * The primary cluster of the group with this name; an abandoned former primary does not
     * count. None raises NotFoundException (OB_CLUSTER_PRIMARY_NOT_FOUND).
     */
    public ObClusterEntity getPrimaryCluster(String clusterName) {
        // Abandoned primaries are dropped. If several live PRIMARY rows share the name, the first
        // in repository order is returned: for example, an abandoned primary followed by a running
        // one yields the running one.
        return obClusterRepository.findByNameAndType(clusterName, ObClusterType.PRIMARY).stream()
                .filter(cluster -> !ObClusterStatus.ABANDONED.equals(cluster.getStatus()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CLUSTER_PRIMARY_NOT_FOUND, clusterName));
    }

    /**
     * An unknown id gives an empty Optional, unlike nullSafeGetCluster, which throws.
     */
    public Optional<ObClusterEntity> tryGetObClusterById(Long clusterId) {
        return obClusterRepository.findById(clusterId);
    }

    /**
     * An unknown id raises OB_CLUSTER_ID_NOT_FOUND with the id as its argument.
     */
    public ObClusterEntity nullSafeGetCluster(Long clusterId) {
        return obClusterRepository.findById(clusterId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CLUSTER_ID_NOT_FOUND, clusterId));
    }

    /**
     * The same lookup on the overview repository, raising the same error code as the cluster
     * lookup.
     */
    public ObClusterOverview nullSafeGetClusterOverview(Long clusterId) {
        return obClusterOverviewRepository.findById(clusterId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CLUSTER_ID_NOT_FOUND, clusterId));
    }

    public Optional<ObClusterEntity> getByNameAndObClusterId(String clusterName, Long obClusterId) {
        // Name plus obClusterId picks one cluster out of those sharing a name, which is why this
        // returns an Optional of a single row.
        return obClusterRepository.findByNameAndObClusterId(clusterName, obClusterId);
    }

    public ObClusterEntity nullSafeGetByNameAndObClusterId(String clusterName, Long obClusterId) {
        // Both the name and the obClusterId go into OB_CLUSTER_NAME_ID_NOT_FOUND, so the message
        // shows which pair was missing.
        return getByNameAndObClusterId(clusterName, obClusterId).orElseThrow(
                () -> new NotFoundException(ErrorCodes.OB_CLUSTER_NAME_ID_NOT_FOUND, clusterName, obClusterId));
    }

    public void save(ObClusterEntity cluster) {
        // Writes the cluster at once through saveAndFlush rather than waiting for commit.
        obClusterRepository.saveAndFlush(cluster);
    }

    public void updateCluster(Long clusterId, ObClusterStatus status) {
        // A single id is routed through the batch status update by wrapping it in a one-element
        // list.
        obClusterRepository.updateStatusByIdIn(List.of(clusterId), status);
    }

    public void batchUpdateClusterStatus(Collection<Long> clusterIds, ObClusterStatus status) {
        // One update covers all the ids; ids without a row are skipped silently, as the method
        // returns nothing.
        obClusterRepository.updateStatusByIdIn(clusterIds, status);
    }

    public void updateClusterType(Long clusterId, ObClusterType type) {
        obClusterRepository.updateType(clusterId, type);
    }

    public void updateClusterSyncStatus(Long clusterId, ObSyncStatus syncStatus) {
        obClusterRepository.updateSyncStatus(clusterId, syncStatus);
    }

    public void updateClusterMode(Long clusterId, ClusterMode clusterMode) {
        obClusterRepository.updateClusterMode(clusterId, clusterMode);
    }

    /**
     * Renames the cluster with this name and obClusterId.
     */
    public void updateClusterName(String clusterName, Long obClusterId, String newClusterName) {
        // The row is matched by the old name and the obClusterId together, so other clusters of
        // the same name keep their name.
        obClusterRepository.updateName(clusterName, obClusterId, newClusterName);
    }

    public void updateClusterObStartTime(Long clusterId, OffsetDateTime obStartTime) {
        obClusterRepository.updateObStartTime(clusterId, obStartTime);
    }

    public void updateRootServerJson(Long clusterId, String rootServerJson) {
        obClusterRepository.updateRootserverJson(clusterId, rootServerJson);
    }

    public void updateClusterArbitration(Long clusterId, Long arbitrationServiceId) {
        obClusterRepository.updateArbitrationServiceId(clusterId, arbitrationServiceId);
    }

    public void updateClusterCertificateGroup(Long clusterId, Long certificateGroupId) {
        obClusterRepository.updateCertificateGroupId(clusterId, certificateGroupId);
    }

    public void clearLogServiceClusterId(Long clusterId) {
        obClusterRepository.clearLogServiceClusterId(clusterId);
    }

    /**
     * Writes the attributes (from which the caller removed the object storage reference) and
     * drops the object storage credential of the cluster.
     */
    public void clearObjectStorageBinding(Long clusterId, ClusterAttributes attributes) {
        // The attributes are turned into JSON here and handed to the repository in the same call
        // that clears the credential.
        obClusterRepository.clearObjectStorageBinding(clusterId, JsonUtils.unsafeToJson(attributes));
    }

    public List<ObZoneEntity> findAllByClusterId(Long clusterId) {
        return obZoneRepository.findByClusterId(clusterId);
    }

    /**
     * A missing zone raises NotFoundException (OB_ZONE_NAME_NOT_FOUND).
     */
    public ObZoneEntity nullSafeGetZone(Long clusterId, String zoneName) {
        // Zone names are looked up within the cluster, so the same zone name may exist in other
        // clusters.
        return obZoneRepository.findByClusterIdAndName(clusterId, zoneName).orElseThrow(
                () -> new NotFoundException(ErrorCodes.OB_ZONE_NAME_NOT_FOUND, clusterId, zoneName));
    }

    public void save(ObZoneEntity zone) {
        obZoneRepository.saveAndFlush(zone);
    }

    public void updateZone(Long clusterId, String zoneName, ObZoneStatus status) {
        obZoneRepository.updateStatus(clusterId, zoneName, status);
    }

    public void updateZoneArch(Long clusterId, String zoneName, String architecture) {
        obZoneRepository.updateArchitecture(clusterId, zoneName, architecture);
    }

    public void updateZonePackageOs(Long clusterId, String zoneName, String packageOperatingSystem) {
        obZoneRepository.updatePackageOperatingSystem(clusterId, zoneName, packageOperatingSystem);
    }

    /**
     * Deletes the zone and its servers.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteZoneAndServer(Long clusterId, String zoneName) {
        // Servers are deleted before their zone; both deletes share one transaction, which is
        // rolled back on any exception.
        obServerRepository.deleteByClusterIdAndZoneName(clusterId, zoneName);
        obZoneRepository.deleteByClusterIdAndName(clusterId, zoneName);
    }

    /**
     * A missing server raises NotFoundException (COMMON_NOT_FOUND).
     */
    public ObServerEntity nullSafeGetServer(Long serverId) {
        return obServerRepository.findById(serverId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "ObServer", serverId));
    }

    /**
     * The server with this id in this cluster, or null.
     */
    public ObServerEntity findObServerEntity(Long clusterId, Long serverId) {
        // Both ids must match, so a server id that belongs to another cluster gives null rather
        // than that row.
        return obServerRepository.findByIdAndClusterId(serverId, clusterId).orElse(null);
    }

    /**
     * The server on this host; a missing one raises NotFoundException (COMMON_NOT_FOUND).
     */
    public ObServerEntity nullSafeGetServerByHostId(Long hostId) {
        // When several servers share the host, the first one the repository returns is used.
        return obServerRepository.findFirstByHostId(hostId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "ObServer of host", hostId));
    }

    /**
     * The first server with this IP, or null.
     */
    public ObServerEntity getServerByIp(String ip) {
        // The port is ignored, so with several observers on one IP the repository's first match is
        // returned.
        return obServerRepository.findFirstByIp(ip).orElse(null);
    }

    /**
     * The servers at these "ip:port" (RPC port) addresses; addresses without a server are left
     * out.
     */
    public List<ObServerEntity> getServerListByAddress(Collection<String> addresses) {
        // The port after the last colon is stripped to get the IPs to query; for example
        // "ipA:2882" and "ipA:2884" both give the single IP "ipA".
        Set<String> ips = addresses.stream().map(address -> StringUtils.substringBeforeLast(address, ":"))
                .collect(Collectors.toSet());
        // Querying by IP can return servers on other ports of the same host, so each server's full
        // address is matched again against the input; an address with no server adds nothing.
        return obServerRepository.findByIpIn(ips).stream()
                .filter(server -> addresses.contains(server.getAddress()))
                .collect(Collectors.toList());
    }

    public ObServerEntity nullSafeGetObServerByHostId(Long hostId) {
        // Same lookup and error as nullSafeGetServerByHostId.
        return nullSafeGetServerByHostId(hostId);
    }

    public void save(ObServerEntity server) {
        obServerRepository.saveAndFlush(server);
    }

    public void updateServer(Long serverId, ObServerStatus status) {
        obServerRepository.updateStatus(serverId, status);
    }

    /**
     * A missing server is a no-op.
     */
    public void deleteServer(Long serverId) {
        obServerRepository.deleteById(serverId);
    }
}
