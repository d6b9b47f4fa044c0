/*
 * Checks whether a cluster may take part in an arbitration SOP and works out the target it will
 * act on. resolveArbitrationTarget runs a fixed chain of checks, each guarded by
 * ExceptionUtils.illegalArgs with its own error code. The chain covers the selector, the cluster's
 * arbitration state, a three-zone three-server layout, exactly one faulty server and every
 * tenant's locality. It then picks a running arbitration service and packs the results into
 * ArbitrationTarget. validateStepOperationObjects re-looks up the ids held in an
 * SopExecutionContext before a step runs. The only shared state is the three injected beans.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.LocalityUtils;
import com.veldevel.ocp.obops.arbitration.ArbitrationGroupService;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceGroup;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.util.TenantValidateUtils;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.service.sop.handler.SopExecutionContext;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Spring bean; Lombok builds the constructor that injects the three final fields.
 */
@Component
@RequiredArgsConstructor
public class ArbitrationSopConstraints {

    private final ClusterDaoManager clusterDaoManager;
    private final ArbitrationDaoManager arbitrationDaoManager;
    private final ArbitrationGroupService arbitrationGroupService;

    /**
     * Exactly one of arbitrationServiceId and arbitrationGroupId must be non-null. The topology
     * check must run before the faulty-server lookup, because it guarantees every server has a
     * zone, which later getZone() calls rely on.
     */
    public ArbitrationTarget resolveArbitrationTarget(Long clusterId, Long arbitrationServiceId,
            Long arbitrationGroupId) {
        validateArbitrationSelector(arbitrationServiceId, arbitrationGroupId);

        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        checkClusterHasNoArbitrationService(cluster);
        checkAllTenantArbitrationDisabled(cluster);

        Set<String> zoneNames = checkClusterTopology(cluster);
        ObServerEntity faultyServer = requireExactlyOneFaultyServer(cluster);
        checkTenantReplicaDistributions(cluster, zoneNames, faultyServer.getZone().getName());
        // In the two-replica layout a tenant with no replica in the faulty zone is left out of
        // this list.
        List<ObTenantEntity> affectedTenants = tenantsWithReplicaInZone(cluster, faultyServer.getZone().getName());
        ArbitrationServiceSnapshot arbitrationService = resolveArbitrationService(
                arbitrationServiceId, arbitrationGroupId);

        // arbitrationServiceId and resolvedArbitrationServiceId both hold the chosen service's id,
        // even when only a group was given. arbitrationGroupId is copied as passed, so it is null
        // when a service id was the selector.
        return ArbitrationTarget.builder()
                .clusterId(cluster.getId())
                .clusterName(cluster.getName())
                .serverId(faultyServer.getId())
                .zoneName(faultyServer.getZone().getName())
                .affectedTenantIds(affectedTenants.stream().map(ObTenantEntity::getId).collect(Collectors.toList()))
                .affectedTenantNames(
                        affectedTenants.stream().map(ObTenantEntity::getName).collect(Collectors.toList()))
                .faultyObserverIp(faultyServer.getIp())
                .arbitrationGroupId(arbitrationGroupId)
                .arbitrationServiceId(arbitrationService.getId())
                .arbitrationServiceIp(arbitrationService.getIp())
                .arbitrationServicePort(arbitrationService.getPort())
                .arbitrationServiceGroupName(arbitrationService.getGroupName())
                .resolvedArbitrationServiceId(arbitrationService.getId())
                .build();
    }

    /**
     * A null context skips every check. Context values win over target params, and only Number
     * values count, so a string id is treated as absent. Each lookup is made only for its
     * existence check, and its result is dropped.
     */
    public void validateStepOperationObjects(String stepKey, SopExecutionContext context) {
        if (context == null) {
            return;
        }
        Long clusterId = numberValue(context.get("clusterId"));
        if (clusterId == null) {
            clusterId = numberValue(context.getTargetParam().get("clusterId"));
        }
        if (clusterId != null) {
            clusterDaoManager.nullSafeGetCluster(clusterId);
        }
        // The confirm step checks the ids the user requested and returns without looking at any
        // resolved id.
        if ("CONFIRM_ARBITRATION_TARGET".equals(stepKey)) {
            Long arbitrationServiceId = numberValue(context.getTargetParam().get("arbitrationServiceId"));
            if (arbitrationServiceId != null) {
                arbitrationDaoManager.nullSafeGet(arbitrationServiceId);
            }
            Long arbitrationGroupId = numberValue(context.getTargetParam().get("arbitrationGroupId"));
            if (arbitrationGroupId != null) {
                ExceptionUtils.illegalArgs(
                        arbitrationGroupService.getArbitrationServiceGroup(arbitrationGroupId) != null,
                        ErrorCodes.SOP_TARGET_PARAM_INVALID);
            }
            return;
        }
        // Every other step checks the resolved service id, reading the context first and the
        // target params second.
        Long resolvedServiceId = numberValue(context.get("resolvedArbitrationServiceId"));
        if (resolvedServiceId == null) {
            resolvedServiceId = numberValue(context.getTargetParam().get("resolvedArbitrationServiceId"));
        }
        if (resolvedServiceId != null) {
            arbitrationDaoManager.nullSafeGet(resolvedServiceId);
        }
    }

    private void validateArbitrationSelector(Long arbitrationServiceId, Long arbitrationGroupId) {
        // The check holds only when exactly one is null: both null gives true != true, so it
        // fails, and both set fails as well.
        ExceptionUtils.illegalArgs(
                (arbitrationServiceId == null) != (arbitrationGroupId == null),
                ErrorCodes.SOP_TARGET_PARAM_INVALID);
    }

    private void checkClusterHasNoArbitrationService(ObClusterEntity cluster) {
        ExceptionUtils.illegalArgs(
                cluster.getArbitrationService() == null,
                ErrorCodes.SOP_CLUSTER_ARBITRATION_ALREADY_ENABLED);
    }

    private void checkAllTenantArbitrationDisabled(ObClusterEntity cluster) {
        // allMatch on an empty tenant list is true, so a cluster without tenants passes.
        boolean allDisabled = cluster.getTenants().stream()
                .allMatch(tenant -> tenant.getArbitrationStatus() == TenantArbitrationStatus.DISABLED);
        ExceptionUtils.illegalArgs(
                allDisabled,
                ErrorCodes.ARBITRATION_INVALID_TENANT_ARBITRATION_STATUS);
    }

    private Set<String> checkClusterTopology(ObClusterEntity cluster) {
        List<ObZoneEntity> zones = cluster.getZones();
        Set<String> zoneNames = zones.stream().map(ObZoneEntity::getName).collect(Collectors.toSet());
        // && short-circuits, so getZone().getName() runs only after every zone is known to be
        // non-null. The per-zone count map must equal one server per zone name. For example,
        // servers in z1, z1 and z2 give {z1=2, z2=1}, not {z1=1, z2=1, z3=1}, so the check fails.
        boolean validTopology = zones.size() == 3
                && zoneNames.size() == 3
                && cluster.getServers().size() == 3
                && cluster.getServers().stream().allMatch(server -> server.getZone() != null)
                && cluster.getServers().stream()
                .collect(Collectors.groupingBy(server -> server.getZone().getName(), Collectors.counting()))
                .equals(zoneNames.stream().collect(Collectors.toMap(zoneName -> zoneName, zoneName -> 1L)));
        ExceptionUtils.illegalArgs(validTopology, ErrorCodes.SOP_CLUSTER_TOPOLOGY_INVALID);
        return zoneNames;
    }

    private ObServerEntity requireExactlyOneFaultyServer(ObClusterEntity cluster) {
        List<ObServerEntity> faultyServers = cluster.getServers().stream()
                .filter(server -> FaultyObserverUtils.isFaultyStatus(server.getStatus()))
                .collect(Collectors.toList());
        // The actual count is passed with the error code, so the get(0) below is reached only when
        // the count is one.
        ExceptionUtils.illegalArgs(
                faultyServers.size() == 1,
                ErrorCodes.SOP_FAULTY_OBSERVER_COUNT_INVALID,
                faultyServers.size());
        return faultyServers.get(0);
    }

    private void checkTenantReplicaDistributions(ObClusterEntity cluster, Set<String> zoneNames,
            String faultyZoneName) {
        cluster.getTenants().forEach(tenant -> checkSingleTenantLocality(tenant, zoneNames, faultyZoneName));
    }

    /**
     * Each locality entry holds one '@'. So when the '@' count equals the map size, each zone
     * appears once, and each entry must also parse to a ReplicaType with a count of one.
     */
    private void checkSingleTenantLocality(ObTenantEntity tenant, Set<String> zoneNames, String faultyZoneName) {
        Map<String, String> replicaTypeMap = LocalityUtils.buildReplicaTypeMap(tenant.getLocality());
        boolean singleReplicaPerZone = countReplicaEntries(tenant.getLocality()) == replicaTypeMap.size()
                && replicaTypeMap.entrySet().stream().allMatch(entry -> {
                    ReplicaType replicaType = ReplicaType.fromValue(entry.getValue());
                    return replicaType != null && hasOneReplica(tenant.getLocality(), entry.getKey(), replicaType);
                });
        // Three-replica layout: one replica in each of the cluster's three zones.
        boolean replica111 = singleReplicaPerZone && replicaTypeMap.keySet().equals(zoneNames);
        // Two-replica layout: one replica in each of two cluster zones, neither of them the faulty
        // zone.
        boolean replica11 = singleReplicaPerZone
                && replicaTypeMap.size() == 2
                && zoneNames.containsAll(replicaTypeMap.keySet())
                && !replicaTypeMap.containsKey(faultyZoneName);
        ExceptionUtils.illegalArgs(
                replica111 || replica11,
                ErrorCodes.SOP_TENANT_REPLICA_DISTRIBUTION_INVALID,
                tenant.getName(), tenant.getLocality(), zoneNames);
        // Drops the faulty zone's replica only when the tenant has one there. The tenant's
        // locality must stay valid for arbitration once that replica is gone.
        String remainingLocality = replicaTypeMap.containsKey(faultyZoneName)
                ? LocalityUtils.scaleIn(tenant.getLocality(), faultyZoneName)
                : tenant.getLocality();
        ExceptionUtils.illegalArgs(
                TenantValidateUtils.checkArbitrationTenantLocality(remainingLocality),
                ErrorCodes.SOP_TENANT_REPLICA_ARBITRATION_INVALID,
                faultyZoneName, tenant.getName(), remainingLocality);
    }

    // Matches a locality entry such as "F@zone1" or "FULL{1}@zone1" for the given zone.
    private boolean hasOneReplica(String locality, String zoneName, ReplicaType replicaType) {
        // Quoting makes the shorthand and full type names match as literals.
        String type = "(?:" + Pattern.quote(replicaType.getShorthand()) + "|"
                + Pattern.quote(replicaType.getValue()) + ")";
        // The comma or start/end anchors keep "zone1" from matching "zone10". The only count
        // allowed is an optional {1}, so an entry such as F{2}@zone1 does not match.
        String entry = "(^|,)\\s*" + type + "(?:\\{1\\})?\\s*@\\s*"
                + Pattern.quote(zoneName) + "\\s*(,|$)";
        return Pattern.compile(entry).matcher(locality).find();
    }

    private long countReplicaEntries(String locality) {
        return locality.chars().filter(character -> character == '@').count();
    }

    private List<ObTenantEntity> tenantsWithReplicaInZone(ObClusterEntity cluster, String faultyZoneName) {
        // Rebuilds each tenant's replica map and keeps the tenants whose locality names the faulty
        // zone.
        return cluster.getTenants().stream()
                .filter(tenant -> LocalityUtils.buildReplicaTypeMap(tenant.getLocality()).containsKey(faultyZoneName))
                .collect(Collectors.toList());
    }

    /**
     * With a service id, that service must be RUNNING, and its group name is null when it has no
     * group. With a group id, the lowest priority value among running candidates that have an id
     * and a priority wins: priorities 2 and 1 pick the service with 1.
     */
    private ArbitrationServiceSnapshot resolveArbitrationService(Long arbitrationServiceId, Long arbitrationGroupId) {
        if (arbitrationServiceId != null) {
            ArbitrationServiceEntity arbitrationService = arbitrationDaoManager.nullSafeGet(arbitrationServiceId);
            ExceptionUtils.illegalArgs(
                    arbitrationService.getStatus() == ArbitrationServiceStatus.RUNNING,
                    ErrorCodes.ARBITRATION_INVALID_SERVICE_STATUS);
            return ArbitrationServiceSnapshot.builder()
                    .id(arbitrationService.getId())
                    .ip(arbitrationService.getSvrIp())
                    .port(arbitrationService.getSvrPort())
                    .groupName(arbitrationService.getArbitrationServiceGroup() == null ? null
                            : arbitrationService.getArbitrationServiceGroup().getName())
                    .build();
        }

        ArbitrationServiceGroup group = arbitrationGroupService.getArbitrationServiceGroup(arbitrationGroupId);
        // A missing group or a null service list gives an empty list, which then fails the check
        // below.
        List<ArbitrationServiceInfo> runningServices = group == null || group.getArbitrationServices() == null
                ? List.<ArbitrationServiceInfo>of()
                : group.getArbitrationServices().stream()
                .filter(candidate -> candidate.getId() != null
                        && candidate.getPriority() != null
                        && candidate.getStatus() == ArbitrationServiceStatus.RUNNING)
                .collect(Collectors.toList());
        ExceptionUtils.illegalArgs(
                !runningServices.isEmpty(),
                ErrorCodes.ARBITRATION_INVALID_SERVICE_STATUS);
        // orElseThrow cannot fire here, since the list was just shown to be non-empty.
        ArbitrationServiceInfo service = runningServices.stream()
                .min(Comparator.comparing(ArbitrationServiceInfo::getPriority))
                .orElseThrow();

        return ArbitrationServiceSnapshot.builder()
                .id(service.getId())
                .ip(service.getSvrIp())
                .port(service.getSvrPort())
                .groupName(group.getName() == null ? service.getGroupName() : group.getName())
                .build();
    }

    private Long numberValue(Object value) {
        // null, strings and any other non-Number give null; an Integer 5 becomes 5L.
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    @Data
    @Builder
    private static class ArbitrationServiceSnapshot {
        private Long id;
        private String ip;
        private Integer port;
        private String groupName;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ArbitrationTarget {
        private Long clusterId;
        private String clusterName;
        private Long serverId;
        private String zoneName;
        private List<Long> affectedTenantIds;
        private List<String> affectedTenantNames;
        private String faultyObserverIp;
        private Long arbitrationGroupId;
        private Long arbitrationServiceId;
        private String arbitrationServiceIp;
        private Integer arbitrationServicePort;
        private String arbitrationServiceGroupName;
        /**
         * Always equals arbitrationServiceId; steps read it under this key through the execution
         * context or target params.
         */
        private Long resolvedArbitrationServiceId;
    }
}
