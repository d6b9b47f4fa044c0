/*
 * Static validation helpers that run before cluster creation and zone operations. They check
 * primary-zone strings against the OB version, the zone list and zone regions; they filter and vet
 * startup parameters; they check whether hosts are free; and they decide whether stopping zones or
 * rolling work keeps enough replicas. Primary-zone strings are read as priority groups separated
 * by ";", with equal-priority zones separated by ",", and the region and count rules look only at
 * the first group. getObOperator chooses how to reach a cluster: through the multi-cluster
 * factory, optionally by remote root login, or by the metadb entity id. The validators report
 * failure by throwing, not by return values.
 */
package com.veldevel.ocp.service.ob;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterParameterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObParameterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.LocalityUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.cluster.param.ObZoneParam;
import com.veldevel.ocp.obops.cluster.param.PrimaryClusterInfo;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obops.parameter.ClusterParameterService;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterInfo;
import com.veldevel.ocp.obops.parameter.param.ObParameterParam;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.math.NumberUtils;

public class ObConstraints {

    /**
     * Names dropped by getFilteredStartupParameters before startup parameters are vetted, so
     * identity and layout settings such as cluster name, id, directories, zone and server lists
     * never reach the type checks. Matching is case-sensitive.
     */
    private static final Set<String> FILTERED_PARAMETERS = new HashSet<>(
        Arrays.asList("cluster",
            "cluster_id",
            "data_dir",
            "zone",
            "all_server_list",
            "rootservice_list",
            "config_additional_dir"));

    public static void validateSysPrimaryZone(String primaryZone, String obVersion) {
        if (ObSdkUtils.versionBefore(obVersion, "4.0.0.0")) {
            if (StringUtils.isEmpty(primaryZone) || StringUtils.equalsIgnoreCase("RANDOM", primaryZone)) {
                ExceptionUtils.throwException(ErrorCodes.OB_TENANT_SYS_PRIMARY_ZONE_RANDOM);
            }
            // split(";")[0] keeps only the highest-priority group. The zones inside it have equal
            // priority, so more than one means the leader is not pinned.
            List<String> firstPriorityZones = Arrays.stream(primaryZone.split(";")[0].split(","))
                .collect(Collectors.toList());
            if (firstPriorityZones.size() > 1) {
                ExceptionUtils.throwException(ErrorCodes.OB_TENANT_SYS_PRIMARY_ZONE_MULTIPLE, firstPriorityZones);
            }
        }
    }

    /**
     * RANDOM is matched case-insensitively, so "random" is rejected too. Null and empty values
     * pass.
     */
    public static void validateTenantPrimaryZoneNotRandom(String tenant, String primaryZone) {
        if (StringUtils.equalsIgnoreCase("RANDOM", primaryZone)) {
            throw new IllegalArgumentException(ErrorCodes.OB_CLUSTER_PRIMARY_ZONE_INVALID, "tenant '" + tenant + "' primary zone RANDOM not supported");
        }
    }

    /**
     * Requires the first priority group to lie in a single region, and that region to hold at
     * least two zones of the map. Example with {z1:r1, z2:r1, z3:r2}: "z1,z2;z3" passes, "z1,z3"
     * fails for spanning regions, and "z3;z1" fails because r2 has only z3. Empty, RANDOM and maps
     * with at most one zone skip all checks.
     */
    public static void validatePrimaryZoneFirstPriority(String primaryZone, Map<String, String> zoneRegionMap) {

        if (StringUtils.isEmpty(primaryZone)) {
            return;
        }
        if (StringUtils.equalsIgnoreCase("RANDOM", primaryZone)) {
            return;
        }
        if (zoneRegionMap.size() <= 1) {
            return;
        }
        String firstPriority = primaryZone.split(";")[0];
        String[] zoneArr = firstPriority.split(",");

        // A zone missing from the map yields null, and null counts as its own distinct region
        // value.
        List<String> firstRegions = Stream.of(zoneArr)
            .map(zoneRegionMap::get)
            .distinct()
            .collect(Collectors.toList());
        if (firstRegions.size() > 1) {
            throw new IllegalArgumentException(ErrorCodes.OB_CLUSTER_PRIMARY_ZONE_INVALID, "primary zone span regions not supported");
        }

        // Counts every zone of that region in the map, not only the zones listed in the primary
        // zone.
        List<String> zonesOfFirstRegions = zoneRegionMap.keySet().stream()
            .filter(zone -> {
                String region = zoneRegionMap.get(zone);
                return firstRegions.contains(region);
            })
            .collect(Collectors.toList());
        if (zonesOfFirstRegions.size() <= 1) {
            throw new IllegalArgumentException(ErrorCodes.OB_CLUSTER_PRIMARY_ZONE_INVALID,
                "primary zone F type replica not enough in its region");
        }
    }

    public static void validatePrimaryZone(CreateObClusterParam param) {
        String primaryZone = param.getPrimaryZone();
        if (ObSdkUtils.versionBefore(param.getFullVersion(), "4.0.0.0")) {
            if (StringUtils.isNotEmpty(primaryZone)) {
                validateSysPrimaryZone(param.getPrimaryZone(), param.getFullVersion());
                validatePrimaryZoneInZoneList(param);
                IdcService idcService = BeanUtils.getBean(IdcService.class);
                // Two zones with the same name make Collectors.toMap throw IllegalStateException.
                Map<String, String> zoneRegionMap = param.getZones().stream()
                    .collect(
                        Collectors.toMap(ObZoneParam::getName, zone -> {
                            Idc idc = idcService.nullSafeGetIdc(zone.getIdcName());
                            return idc.getRegionName();
                        }));
                validatePrimaryZoneFirstPriority(param.getPrimaryZone(), zoneRegionMap);
            }
        } else {
            if (StringUtils.isNotEmpty(primaryZone) && !StringUtils.equalsIgnoreCase("RANDOM", primaryZone)) {
                validatePrimaryZoneInZoneList(param);
            }
        }
    }

    /**
     * Each zone in each priority group must be one of the param's zone names. The first unknown
     * zone raises an illegal-argument error.
     */
    public static void validatePrimaryZoneInZoneList(CreateObClusterParam param) {
        if (StringUtils.isEmpty(param.getPrimaryZone())) {
            return;
        }
        List<String> zoneList = param.getZones().stream().map(ObZoneParam::getName).collect(Collectors.toList());
        Stream.of(param.getPrimaryZone().split(";"))
            .flatMap(zoneStr -> Stream.of(zoneStr.split(",")))
            .forEach(zone -> ExceptionUtils.illegalArgs(zoneList.contains(zone), ErrorCodes.OB_CLUSTER_PRIMARY_ZONE_INVALID, "not in zone list"));
    }

    /**
     * Runs two checks over the filtered parameters, each reporting all offending names at once.
     * First, every parameter whose info has a type must be an OB cluster parameter. Second,
     * capacity-typed values need a unit: "1073741824" is rejected because NumberUtils.isParsable
     * accepts it, while "1G" passes.
     */
    public static void validateStartupParameters(CreateObClusterParam param) {
        List<ObParameterParam> filteredStartupParameters = getFilteredStartupParameters(param.getStartupParameters());

        ClusterParameterService clusterParameterService = BeanUtils.getBean(ClusterParameterService.class);
        ObParameterService obParameterService = BeanUtils.getBean(ObParameterService.class);
        List<String> invalidStartupParameters = filteredStartupParameters.stream()
            .map(p -> clusterParameterService.getObClusterParameterInfo(p.getName(), param.getFullVersion()))
            .filter(info -> info.getParameterType() != null && info.getParameterType() != ClusterParameterType.OB_CLUSTER_PARAMETER)
            .map(ClusterParameterInfo::getName)
            .collect(Collectors.toList());
        ExceptionUtils.require(invalidStartupParameters.isEmpty(), ErrorCodes.OB_CLUSTER_INVALID_STARTUP_PARAMETER, invalidStartupParameters);

        List<String> invalidCapacityStartupParameters = filteredStartupParameters.stream()
            .filter(info -> obParameterService.getParameterInfo(info.getName(), ObParameterScope.CLUSTER, param.getFullVersion())
                .filter(p -> ObParameterType.CAPACITY.equals(p.getType())).isPresent() && NumberUtils.isParsable(info.getValue()))
            .map(ObParameterParam::getName)
            .collect(Collectors.toList());
        ExceptionUtils.require(invalidCapacityStartupParameters.isEmpty(), ErrorCodes.OB_PARAMETER_UNIT_REQUIRED, invalidCapacityStartupParameters);
    }

    /**
     * Keeps the input order and returns a new list without the FILTERED_PARAMETERS names.
     */
    public static List<ObParameterParam> getFilteredStartupParameters(List<ObParameterParam> startupParameters) {
        return startupParameters.stream()
            .filter(p -> !FILTERED_PARAMETERS.contains(p.getName()))
            .collect(Collectors.toList());
    }

    /**
     * A host that already has services must not run any OB-related service. A host with no
     * services must instead have an available status.
     */
    public static void checkHostAvailableForOb(Host host) {
        if (CollectionUtils.isNotEmpty(host.getServices())) {
            validateHostServiceForCreateCluster(host);
        } else {
            validateHostAvailable(host);
        }
    }

    /**
     * Rejects the host on the first cluster, backup, restore or arbitration service found, naming
     * its IP and service type. Other service types are allowed.
     */
    public static void validateHostServiceForCreateCluster(Host host) {
        host.getServices().stream()
            .filter(service -> HostServiceType.OB_CLUSTER == service.getType()
                || HostServiceType.BACKUP_AGENT == service.getType()
                || HostServiceType.RESTORE_AGENT == service.getType()
                || HostServiceType.BACKUP_RESTORE_AGENT == service.getType()
                || HostServiceType.ARBITRATION == service.getType())
            .findAny().ifPresent(serviceSummary ->
                ExceptionUtils.illegalArgs(false, ErrorCodes.OB_CLUSTER_HOST_OCCUPIED,
                    host.getInnerIpAddress(), serviceSummary.getType().name()));
    }

    public static void validateHostAvailable(Host host) {
        ExceptionUtils.illegalArgs(ClusterOperationUtils.isHostAvailable(host.getStatus()),
            ErrorCodes.COMPUTE_HOST_STATUS_NOT_VALID, host.getInnerIpAddress());
    }

    /**
     * Asks the host's agent, by host id, whether the named process runs. If it does, the host is
     * reported as occupied by that process. A null process name fails in Validate.notNull.
     */
    public static void validateHostProcessNotExists(Host host, String processName) {
        Validate.notNull(processName);
        HostOperationService hostOperationService = Beans.hostOperationService();
        ExceptionUtils.illegalArgs(!hostOperationService.processExists(host.getId(), processName),
                ErrorCodes.OB_CLUSTER_HOST_OCCUPIED, host.getInnerIpAddress(), processName);
    }

    public static ObOperator getObOperator(String clusterName, Long obClusterId) {
        return getObOperator( clusterName, obClusterId, null);
    }

    /**
     * Multi-cluster mode checks which OCP cluster owns the OB cluster. If the current one owns it,
     * the factory builds the operator directly. Otherwise the code tries a remote root login at
     * the rootservers and falls back to the factory's id-based operator. Single mode resolves the
     * metadb entity by name and OB cluster id, and builds the operator from the entity's own id.
     */
    public static ObOperator getObOperator(String clusterName, Long obClusterId, CreateObClusterParam param) {
        OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            // 多例模式
            // 1-找到SC上的obcluster信息，判断该obcluster归属的ocp集群，如果是自己所属，则直接构建operator；否则走快速认证逻辑
            McObClusterOperatorFactory mcObClusterOperatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);
            McObCluster mcObCluster = mcObClusterOperatorFactory.getOcpObClusterInfo(clusterName, obClusterId);

            Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
            // A null current OCP cluster id is treated as belonging to another OCP cluster.
            boolean isInCurrentOcp = currentOcpClusterId != null && currentOcpClusterId.equals(mcObCluster.getOcpClusterId());
            if (isInCurrentOcp) {
                return mcObClusterOperatorFactory.createObOperator(clusterName, obClusterId);
            }

            // 2-如果是在其他OCP集群，则优先使用参数中主集群的sys密码
            String rootSysPassword = null;
            // A root password supplied in the creation param takes priority over the adapter
            // lookup.
            if (param != null && param.getPrimaryClusterInfo() != null) {
                rootSysPassword = param.getPrimaryClusterInfo().getRootSysPassword();
            }

            // 3-根据rootserver ip和sys密码 远程认证
            if (StringUtils.isEmpty(rootSysPassword)) {
                rootSysPassword = Beans.mcObClusterAdapter().getPrimaryClusterSysPassword(clusterName, "root");
            }
            // Without a password or with an empty rootserver list, control falls through to the
            // id-based operator.
            if (StringUtils.isNotEmpty(rootSysPassword)) {
                List<ObServerAddr> serverAddrList = parseObServerList(mcObCluster.getRootserverJson());
                if (CollectionUtils.isNotEmpty(serverAddrList)) {
                    return mcObClusterOperatorFactory.createObOperator(clusterName, serverAddrList, "root", rootSysPassword);
                }
            }
            return mcObClusterOperatorFactory.createObOperator(clusterName, obClusterId);
        } else {
            // 单例模式
            UserObOperatorFactory operatorFactory = Beans.userObOperatorFactory();
            ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
            ObClusterEntity entity = clusterDaoManager.nullSafeGetByNameAndObClusterId(clusterName, obClusterId);

            return operatorFactory.createObOperator(entity.getId());
        }
    }

    /**
     * Only for non-primary types. If the standby's startup parameters set
     * __min_full_resource_pool_memory, the value must not exceed the primary's current hidden
     * value, which is read from the primary cluster. Passing param lets the primary's root
     * password be used. Example: primary 5368709120 and standby 2147483648 passes, and the reverse
     * fails.
     */
    public static void checkMinResourcePoolMemoryConfig(ObClusterType clusterType, String clusterName,
        CreateObClusterParam param) {
        if (ObClusterType.PRIMARY.equals(clusterType)) {
            return;
        }

        String paramName = "__min_full_resource_pool_memory";

        ObStartupParameters startupParameters = param.getStartupParameters();
        ObParameterParam standbySetParam = startupParameters.stream()
            .filter(p -> paramName.equals(p.getName()))
            .findFirst()
            .orElse(null);
        if (standbySetParam == null) {
            return;
        }

        PrimaryClusterInfo primaryClusterInfo = param.getPrimaryClusterInfo();
        Long primaryObClusterId = primaryClusterInfo.getObClusterId();
        ParameterOperator parameterOperator = getObOperator(clusterName, primaryObClusterId, param)
            .parameter();
        List<ObParameter> parameters = parameterOperator.getHiddenClusterParameter(paramName);
        // If the primary reports no value, the check is skipped. Only the first returned row is
        // compared.
        if (CollectionUtils.isEmpty(parameters)) {
            return;
        }

        ObParameter obParameter = parameters.get(0);
        // Both values must parse as long, otherwise NumberFormatException propagates.
        long currentValue = Long.parseLong(obParameter.getValue());
        long setValue = Long.parseLong(standbySetParam.getValue());
        ExceptionUtils.require(setValue <= currentValue, ErrorCodes.OB_CLUSTER_PARAMETER_SETTING_CONFLICT, paramName);
    }


    /**
     * Turns the rootserver JSON into addresses using each server's SQL port, for the remote login
     * in getObOperator.
     */
    private static List<ObServerAddr> parseObServerList(String rootserverJson) {
        return ClusterModelMapper.buildRootSeverList(rootserverJson).stream().map(ObConstraints::buildObServerAddr).collect(Collectors.toList());
    }

    private static ObServerAddr buildObServerAddr(RootServer rootServer) {
        return ObServerAddr.builder().address(rootServer.getSvrIp()).port(rootServer.getSql_port()).build();
    }

    /**
     * Each zone is checked on its own, not together with the other zones in the list. Every tenant
     * must keep enough running full replicas once that zone stops. Shared-storage clusters use the
     * single-zone rule instead. An empty list fails in Validate.notEmpty.
     */
    public static void validateStopZoneCondition(ObClusterEntity clusterEntity, List<String> zoneList) {
        Validate.notEmpty(zoneList, "zoneList is empty");
        if (clusterEntity.getClusterMode() == ClusterMode.DISTRIBUTED_SHARED_STORAGE) {
            validateSharedStorageStopZoneCondition(clusterEntity, zoneList);
            return;
        }
        for (String zoneName : zoneList) {
            List<String> invalidTenantList = clusterEntity.getTenants().stream()
                .filter(t -> !satisfyMajority(t, zoneName))
                .map(ObTenantEntity::getName)
                .collect(Collectors.toList());

            ExceptionUtils.illegalArgs(invalidTenantList.size() == 0,
                ErrorCodes.OB_CLUSTER_TENANT_REPLICA_INVALID,
                zoneName, invalidTenantList);
        }
    }

    /**
     * A zone cannot be stopped if some tenant's locality lists that zone and no other.
     */
    private static void validateSharedStorageStopZoneCondition(ObClusterEntity clusterEntity, List<String> zoneList) {
        for (String zoneName : zoneList) {
            List<String> invalidTenantList = clusterEntity.getTenants().stream()
                .filter(t -> isOnlyReplicaZone(t, zoneName))
                .map(ObTenantEntity::getName)
                .collect(Collectors.toList());

            ExceptionUtils.illegalArgs(invalidTenantList.isEmpty(),
                ErrorCodes.OB_AI_CLUSTER_SINGLE_ZONE_CANNOT_STOP,
                zoneName, invalidTenantList);
        }
    }

    private static boolean isOnlyReplicaZone(ObTenantEntity tenantEntity, String zoneName) {
        Map<String, ReplicaType> zoneReplicaTypeMap = LocalityUtils.buildZoneReplicaTypeMap(tenantEntity.getLocality());
        Set<String> zoneSet = zoneReplicaTypeMap.keySet();
        return zoneSet.size() == 1 && zoneSet.contains(zoneName);
    }

    /**
     * Counts the non-readonly replica zones in the locality as the total. Valid zones are those
     * that are running and are not the zone being stopped. With a running arbitration service and
     * tenant arbitration enabled, half suffices; otherwise a strict majority is needed. Example:
     * with 2 full zones, stopping one leaves 1; 1 > 2/2 fails, but with arbitration 1 >= 1 passes.
     */
    private static boolean satisfyMajority(ObTenantEntity tenantEntity, String zoneName) {
        Map<String, ReplicaType> replicaTypeMap = LocalityUtils.buildZoneReplicaTypeMap(tenantEntity.getLocality());
        List<String> zoneList = replicaTypeMap.entrySet().stream()
            .filter(entry -> !entry.getValue().isReadonly())
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
        // Integer division below: for a total of 3, total/2 is 1, so 2 remaining zones pass.
        long totalReplicaCount = zoneList.size();

        long validReplicaCount = zoneList.stream()
            .filter(zone -> isZoneRunning(tenantEntity.getObCluster(), zone))
            .filter(zone -> !StringUtils.equals(zone, zoneName))
            .count();

        TenantArbitrationStatus arbitrationStatus = tenantEntity.getArbitrationStatus();
        ArbitrationServiceEntity arbitration = tenantEntity.getObCluster().getArbitrationService();

        if (arbitration != null && arbitration.getStatus().isRunning()
            && arbitrationStatus != null && arbitrationStatus.isEnabled()) {
            return validReplicaCount >= totalReplicaCount / 2;
        } else {
            return validReplicaCount > totalReplicaCount / 2;
        }
    }

    /**
     * A locality zone missing from the cluster's zones throws NotFoundException. Otherwise the
     * zone counts as running only if its status and all its servers are RUNNING.
     */
    private static boolean isZoneRunning(ObClusterEntity clusterEntity, String zoneName) {
        ObZoneEntity zoneEntity = clusterEntity.getZones().stream()
            .filter(t -> StringUtils.equals(t.getName(), zoneName))
            .findFirst()
            .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_ZONE_NAME_NOT_FOUND, clusterEntity.getId(), zoneName));
        return ObZoneStatus.RUNNING.equals(zoneEntity.getStatus()) && isAllServerRunning(zoneEntity);
    }

    /**
     * A zone with no servers counts as all running, because allMatch is true on an empty stream.
     */
    private static boolean isAllServerRunning(ObZoneEntity zoneEntity) {
        return zoneEntity.getServers().stream()
            .allMatch(t -> ObServerStatus.RUNNING.equals(t.getStatus()));
    }

    /**
     * In shared-storage mode, every tenant locality must span at least two zones. Otherwise at
     * least three zones are needed, or two when an arbitration service entity exists; its status
     * is not checked here.
     */
    public static boolean canRolling(ObClusterEntity clusterEntity) {
        if (clusterEntity.getClusterMode() == ClusterMode.DISTRIBUTED_SHARED_STORAGE) {
            return clusterEntity.getTenants().stream()
                .noneMatch(t -> LocalityUtils.buildZoneReplicaTypeMap(t.getLocality()).size() <= 1);
        }
        if (clusterEntity.getArbitrationService() == null) {
            return clusterEntity.getZones().size() >= 3;
        } else {
            return clusterEntity.getZones().size() >= 2;
        }
    }
}
