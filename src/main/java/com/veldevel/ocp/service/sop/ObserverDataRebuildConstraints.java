/*
 * Checks that a cluster has the exact shape an observer data rebuild needs, then works out what
 * the rebuild must recreate. resolveTarget runs the checks in a fixed order: three zones with one
 * server each, exactly one faulty server, one replica per zone for every tenant with at least two
 * full replicas left outside the faulty zone, and one sys tenant among the tenants placed there.
 * It then builds a target holding one replica plan per tenant, which matches the tenant's resource
 * pool in the faulty zone to a named unit spec. validateStepOperationObjects separately checks
 * that the cluster and host ids held in a step's execution context still resolve.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObUnitSpecRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.LocalityUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.UnitSpecService;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.model.UnitConfig;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.sop.handler.SopExecutionContext;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ObserverDataRebuildConstraints {

    private final ClusterDaoManager clusterDaoManager;
    private final ResourcePoolService resourcePoolService;
    private final ObUnitSpecRepository obUnitSpecRepository;
    private final UnitSpecService unitSpecService;
    /**
     * Null when the four-argument constructor is used; validateHost tolerates that by skipping
     * host lookups.
     */
    private final HostService hostService;

    @Autowired
    public ObserverDataRebuildConstraints(ClusterDaoManager clusterDaoManager,
            ResourcePoolService resourcePoolService,
            ObUnitSpecRepository obUnitSpecRepository,
            UnitSpecService unitSpecService,
            HostService hostService) {
        this.clusterDaoManager = clusterDaoManager;
        this.resourcePoolService = resourcePoolService;
        this.obUnitSpecRepository = obUnitSpecRepository;
        this.unitSpecService = unitSpecService;
        this.hostService = hostService;
    }

    /**
     * Leaves hostService null, so validateStepOperationObjects checks only the cluster and never a
     * host.
     */
    public ObserverDataRebuildConstraints(ClusterDaoManager clusterDaoManager,
            ResourcePoolService resourcePoolService,
            ObUnitSpecRepository obUnitSpecRepository,
            UnitSpecService unitSpecService) {
        this(clusterDaoManager, resourcePoolService, obUnitSpecRepository, unitSpecService, null);
    }

    /**
     * The order of checks matters: the topology check makes sure every server has a zone before
     * the faulty server's zone is dereferenced, and it supplies the zone set that the locality
     * checks compare against. Because every tenant must then map all three zones, the faulty zone
     * included, tenantsToRebuild ends up holding every tenant.
     */
    public ObserverDataRebuildTarget resolveTarget(Long clusterId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);

        Set<String> zoneNames = checkClusterTopology(cluster);
        ObServerEntity faultyServer = requireExactlyOneFaultyServer(cluster);
        String faultyZoneName = faultyServer.getZone().getName();
        checkTenantReplicaDistributions(cluster, zoneNames, faultyZoneName);
        List<ObTenantEntity> tenantsToRebuild = tenantsWithReplicaInZone(cluster, faultyZoneName);
        requireSysTenant(tenantsToRebuild, faultyZoneName);
        ExceptionUtils.illegalArgs(faultyServer.getHostId() != null,
                ErrorCodes.SOP_CLUSTER_STATUS_INVALID);
        ExceptionUtils.illegalArgs(faultyServer.getZone().getPackageOperatingSystem() != null,
                ErrorCodes.SOP_CLUSTER_STATUS_INVALID);

        // Unit specs are loaded once and shared by every tenant's plan lookup.
        List<ObUnitSpecEntity> unitSpecs = obUnitSpecRepository.findAll();
        return ObserverDataRebuildTarget.builder()
                .clusterId(cluster.getId())
                .clusterName(cluster.getName())
                .serverId(faultyServer.getId())
                .hostId(faultyServer.getHostId())
                .faultyObserverIp(faultyServer.getIp())
                .zoneName(faultyZoneName)
                .packageOperatingSystem(faultyServer.getZone().getPackageOperatingSystem())
                .tenantNames(cluster.getTenants().stream()
                        .map(ObTenantEntity::getName)
                        .collect(Collectors.toList()))
                .tenantIdsToDelete(tenantsToRebuild.stream()
                        .map(ObTenantEntity::getId)
                        .collect(Collectors.toList()))
                .tenantReplicaPlans(tenantsToRebuild.stream()
                        .map(tenant -> resolveTenantReplicaPlan(tenant, faultyZoneName,
                                cluster.getObVersion(), unitSpecs))
                        .collect(Collectors.toList()))
                .build();
    }

    /**
     * Returns the inner IP address of the host found for the given id.
     */
    public String resolveReplacementHostIp(Long hostId) {
        return hostService.findHost(hostId).getInnerIpAddress();
    }

    /**
     * Returns at once without a cluster DAO or a context. The cluster id is read from the context
     * first and from the target params only if it is absent there. The step key decides which host
     * id is looked up: the replacement host from the target params for ADD_OBSERVER, and the
     * context's hostId for FORCE_DELETE_HOST. Other steps check only the cluster.
     */
    public void validateStepOperationObjects(String stepKey, SopExecutionContext context) {
        if (clusterDaoManager == null || context == null) {
            return;
        }
        Long clusterId = numberValue(context.get("clusterId"));
        if (clusterId == null) {
            clusterId = numberValue(context.getTargetParam().get("clusterId"));
        }
        if (clusterId != null) {
            clusterDaoManager.nullSafeGetCluster(clusterId);
        }
        if ("ADD_OBSERVER".equals(stepKey)) {
            validateHost(numberValue(context.getTargetParam().get("replacementHostId")));
        } else if ("FORCE_DELETE_HOST".equals(stepKey)) {
            validateHost(numberValue(context.get("hostId")));
        }
    }

    private void validateHost(Long hostId) {
        if (hostService != null && hostId != null) {
            hostService.findHost(hostId);
        }
    }

    /**
     * Any Number is narrowed with longValue, so Integer 7 gives 7 and Double 7.9 gives 7. A
     * non-number such as the string "7" gives null and is treated as absent.
     */
    private Long numberValue(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    /**
     * Keeps the tenants whose locality map has an entry keyed by the zone name.
     */
    private List<ObTenantEntity> tenantsWithReplicaInZone(ObClusterEntity cluster, String zoneName) {
        return cluster.getTenants().stream()
                .filter(tenant -> LocalityUtils.buildReplicaTypeMap(tenant.getLocality()).containsKey(zoneName))
                .collect(Collectors.toList());
    }

    /**
     * Exactly one sys tenant must be among the given tenants. The error carries the zone and the
     * sys tenant names found, an empty list when there are none.
     */
    private ObTenantEntity requireSysTenant(List<ObTenantEntity> tenantsToRebuild, String faultyZoneName) {
        List<ObTenantEntity> sysTenants = tenantsToRebuild.stream()
                .filter(ObTenantEntity::isSys)
                .collect(Collectors.toList());
        List<String> sysTenantNames = sysTenants.stream()
                .map(ObTenantEntity::getName)
                .collect(Collectors.toList());
        ExceptionUtils.illegalArgs(sysTenants.size() == 1,
                ErrorCodes.OB_CLUSTER_TENANT_REPLICA_INVALID,
                faultyZoneName,
                sysTenantNames);
        return sysTenants.get(0);
    }

    private Set<String> checkClusterTopology(ObClusterEntity cluster) {
        List<ObZoneEntity> zones = cluster.getZones();
        Set<String> zoneNames = zones.stream()
                .map(ObZoneEntity::getName)
                .collect(Collectors.toSet());
        // The checks short-circuit in order, so the allMatch on non-null zones runs before
        // groupingBy reads zone names. For example, servers in z1, z1, z3 count as {z1:2, z3:1},
        // which differs from {z1:1, z2:1, z3:1} and is rejected.
        boolean validTopology = zones.size() == 3 && zoneNames.size() == 3
                && cluster.getServers().size() == 3
                && cluster.getServers().stream().allMatch(server -> server.getZone() != null)
                && cluster.getServers().stream()
                .collect(Collectors.groupingBy(server -> server.getZone().getName(), Collectors.counting()))
                .equals(zoneNames.stream().collect(Collectors.toMap(name -> name, name -> 1L)));
        ExceptionUtils.illegalArgs(validTopology, ErrorCodes.SOP_CLUSTER_TOPOLOGY_INVALID);
        return zoneNames;
    }

    /**
     * Zero faulty servers or two or more are both rejected, so get(0) is reached only when there
     * is exactly one.
     */
    private ObServerEntity requireExactlyOneFaultyServer(ObClusterEntity cluster) {
        List<ObServerEntity> faultyServers = cluster.getServers().stream()
                .filter(server -> FaultyObserverUtils.isFaultyStatus(server.getStatus()))
                .collect(Collectors.toList());
        ExceptionUtils.illegalArgs(faultyServers.size() == 1, ErrorCodes.SOP_CLUSTER_STATUS_INVALID);
        return faultyServers.get(0);
    }

    private void checkTenantReplicaDistributions(ObClusterEntity cluster, Set<String> zoneNames,
            String faultyZoneName) {
        cluster.getTenants().forEach(tenant -> checkSingleTenantLocality(tenant, zoneNames, faultyZoneName));
    }

    /**
     * First requires one replica per zone, then counts the full replicas in the locality left
     * after scaling in the faulty zone. For example, full in z1 and z2 with a non-full replica in
     * z3: if z1 is faulty, only one full replica remains and the tenant is rejected; if z3 is
     * faulty, two remain and it passes.
     */
    private void checkSingleTenantLocality(ObTenantEntity tenant, Set<String> zoneNames,
            String faultyZoneName) {
        Map<String, String> replicaTypeMap = LocalityUtils.buildReplicaTypeMap(tenant.getLocality());
        boolean replica111 = hasExactlyOneReplicaInEachZone(tenant.getLocality(), replicaTypeMap, zoneNames);
        ExceptionUtils.illegalArgs(replica111,
                ErrorCodes.SOP_TENANT_REPLICA_DISTRIBUTION_INVALID,
                tenant.getName(),
                tenant.getLocality(),
                zoneNames);
        String remainingLocality = LocalityUtils.scaleIn(tenant.getLocality(), faultyZoneName);
        long remainingFullReplicaCount = LocalityUtils.buildReplicaTypeMap(remainingLocality).values().stream()
                .filter(value -> ReplicaType.FULL == ReplicaType.fromValue(value))
                .count();
        ExceptionUtils.illegalArgs(remainingFullReplicaCount >= 2,
                ErrorCodes.SOP_TENANT_REPLICA_MAJORITY_INVALID,
                faultyZoneName,
                tenant.getName(),
                remainingLocality,
                remainingFullReplicaCount);
    }

    /**
     * The count of '@' signs must equal the map size, so a locality with more entries than mapped
     * zones fails. The mapped zones must be exactly the cluster's zones, and each zone's type must
     * be recognised and written as a single replica.
     */
    private boolean hasExactlyOneReplicaInEachZone(String locality, Map<String, String> replicaTypeMap,
            Set<String> zoneNames) {
        return countReplicaEntries(locality) == replicaTypeMap.size()
                && replicaTypeMap.keySet().equals(zoneNames)
                && replicaTypeMap.entrySet().stream().allMatch(entry -> {
            ReplicaType replicaType = ReplicaType.fromValue(entry.getValue());
            return replicaType != null && hasOneReplica(locality, entry.getKey(), replicaType);
        });
    }

    /**
     * Each locality entry has one '@' before its zone, so this counts entries.
     */
    private long countReplicaEntries(String locality) {
        return locality.chars().filter(character -> character == '@').count();
    }

    private boolean hasOneReplica(String locality, String zoneName, ReplicaType replicaType) {
        String type = "(?:" + Pattern.quote(replicaType.getShorthand()) + "|"
                + Pattern.quote(replicaType.getValue()) + ")";
        String entry = "(^|,)\\s*" + type + "(?:\\{1\\})?\\s*@\\s*" + Pattern.quote(zoneName)
                + "\\s*(,|$)";
        return Pattern.compile(entry).matcher(locality).find();
    }

    private TenantReplicaPlan resolveTenantReplicaPlan(ObTenantEntity tenant, String faultyZoneName,
            String obVersion, List<ObUnitSpecEntity> unitSpecs) {
        ReplicaType replicaType = ReplicaType.fromValue(
                LocalityUtils.buildReplicaTypeMap(tenant.getLocality()).get(faultyZoneName));
        // If several pools list the faulty zone, the first one returned is used.
        ResourcePool resourcePool = resourcePoolService.listResourcePool(tenant.getId()).stream()
                .filter(pool -> pool.getZoneList() != null && pool.getZoneList().contains(faultyZoneName))
                .findFirst()
                .orElse(null);
        UnitConfig unitConfig = resourcePool == null ? null : resourcePool.getUnitConfig();
        boolean validResourcePool = resourcePool != null
                && unitConfig != null
                && unitConfig.getMinCpuCoreCount() != null
                && unitConfig.getMaxCpuCoreCount() != null
                && unitConfig.getMinMemoryByte() != null
                && unitConfig.getMaxMemoryByte() != null
                && (ObSdkUtils.versionBefore(obVersion, "4.0.0.0") || unitConfig.getLogDiskSizeByte() != null)
                && resourcePool.getUnitCount() != null
                && replicaType != null;
        ExceptionUtils.illegalArgs(validResourcePool,
                ErrorCodes.OB_CLUSTER_TENANT_REPLICA_INVALID,
                faultyZoneName,
                List.of(tenant.getName()));
        // When several named specs match the config, the one with the smallest name is chosen, so
        // the result doesn't depend on the order specs are loaded. If none match, the error
        // reports the config's CPU, memory and log disk values.
        ObUnitSpecEntity unitSpec = unitSpecs.stream()
                .filter(spec -> spec.getName() != null)
                .filter(spec -> unitConfigEqualSpec(obVersion, unitConfig, spec))
                .min(Comparator.comparing(ObUnitSpecEntity::getName))
                .orElseThrow(() -> ExceptionUtils.newException(IllegalArgumentException.class,
                        ErrorCodes.SOP_OBSERVER_REBUILD_UNIT_SPEC_NOT_FOUND,
                        tenant.getName(),
                        faultyZoneName,
                        unitConfig.getMinCpuCoreCount(),
                        unitConfig.getMaxCpuCoreCount(),
                        unitConfig.getMinMemorySize(),
                        unitConfig.getMaxMemorySize(),
                        unitConfig.getLogDiskSize()));
        return TenantReplicaPlan.builder()
                .tenantId(tenant.getId())
                .unitSpecName(unitSpec.getName())
                .unitCount(resourcePool.getUnitCount())
                .replicaType(replicaType)
                .build();
    }

    private boolean unitConfigEqualSpec(String obVersion, UnitConfig unitConfig, ObUnitSpecEntity unitSpec) {
        // Before 4.0 log disk is not compared. Memory is compared in bytes, as both hold it, so a
        // spec of 8.5 GiB does not equal a config of 8 GiB.
        if (ObSdkUtils.versionBefore(obVersion, "4.0.0.0")) {
            // Minimum and maximum must each match, so a spec whose bounds differ in either one
            // doesn't match, even if the other is equal.
            return Objects.equals(unitConfig.getMinCpuCoreCount(), unitSpec.getMinCpuCoreCount())
                    && Objects.equals(unitConfig.getMaxCpuCoreCount(), unitSpec.getMaxCpuCoreCount())
                    && Objects.equals(unitConfig.getMinMemoryByte(), unitSpec.getMinMemorySize())
                    && Objects.equals(unitConfig.getMaxMemoryByte(), unitSpec.getMaxMemorySize());
        }
        return unitSpecService.unitConfigEqualSpec(unitConfig, unitSpec);
    }

    /**
     * Describes the faulty server (its id, host and IP), its zone and the zone's package OS. It
     * also holds all tenant names and, for each affected tenant, an id to delete and a replica
     * plan.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ObserverDataRebuildTarget {
        private Long clusterId;
        private String clusterName;
        private Long serverId;
        private Long hostId;
        private String faultyObserverIp;
        private String zoneName;
        private String packageOperatingSystem;
        private List<String> tenantNames;
        /**
         * Built from the same list as tenantReplicaPlans, so the two lists share one tenant order.
         */
        private List<Long> tenantIdsToDelete;
        private List<TenantReplicaPlan> tenantReplicaPlans;
    }

    /**
     * Tells how to recreate one tenant's replica in the faulty zone: the matched unit spec name,
     * the unit count of the pool covering that zone, and the replica type the tenant had there.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TenantReplicaPlan {
        private Long tenantId;
        private String unitSpecName;
        private Long unitCount;
        private ReplicaType replicaType;
    }
}
