/*
 * Reserves a list of hosts for a service and releases them on rollback. run reads the service
 * type, name and version and the host list, then branches on the cluster mode. Standalone clusters
 * resolve a package per host from a zone-to-RPM map and the host's zone in the context. Other
 * clusters use one package id derived from the RPM name. Before each reservation,
 * processForReserving clears an earlier reservation with the same service name. It rejects a host
 * that already holds a different service of that type.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

@Slf4j
public class ReserveHostTask implements Subtask {

    /**
     * Used only as an argument to the error raised when a zone's package file is not found.
     */
    private final String PACKAGE_NAME = "oceanbase";

    @Override
    public String getName() {
        return "Reserve host";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        String serviceType = ContextUtils.getContextValue(c, ContextKey.SERVICE_TYPE);
        String serviceName = ContextUtils.getContextValue(c, ContextKey.SERVICE_NAME);
        String serviceVersion = ContextUtils.getContextValue(c, ContextKey.SERVICE_VERSION);
        // valueOf throws when the context type names no HostServiceType constant, which fails the
        // task before any host is reserved.
        HostServiceType hostServiceType = HostServiceType.valueOf(serviceType);
        List<Long> hostIds = getHostIds(c);

        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.CLUSTER_ID);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        // standalone clusters pick the package per zone
        if (ClusterMode.STANDALONE.equals(clusterEntity.getClusterMode())) {
            reserveHostsByZoneRpmForStandaloneCluster(c, hostIds, hostServiceType, serviceName, serviceVersion);
            return c;
        }

        // This is 0 when the context has no RPM name, and that 0 is then passed as the package id
        // for every host.
        long softwarePackageId = getSoftwarePackageId(c);
        for (long hostId : hostIds) {
            log.info("reserve host {} for service {} {}", hostId, serviceType, serviceName);
            // Clearing or rejecting happens per host just before its reservation. A conflict on a
            // later host therefore stops the loop after earlier hosts were already reserved.
            processForReserving(hostId, hostServiceType, serviceName);
            Beans.hostServiceManager()
                .reserveHost(hostId, hostServiceType, serviceName, serviceVersion, softwarePackageId);
        }
        return c;
    }

    /**
     * Reads each host's zone from the context under hostZoneKey and maps it to an RPM file name. A
     * null map, a blank zone or a package file that cannot be found raises an error for that host.
     */
    public void reserveHostsByZoneRpmForStandaloneCluster(Context c,
        List<Long> hostIds,
        HostServiceType hostServiceType,
        String serviceName,
        String serviceVersion) {
        String rpmNamesJson = ContextUtils.getContextValue(c, ContextKey.MIX_RPM_NAMES);
        Map<String, String> zone2RpmNames = MapUtils.toMap(rpmNamesJson, String.class, String.class);
        ExceptionUtils.require(zone2RpmNames != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                new Object[] {"MIX_RPM_NAMES"});
        SoftwarePackageService softwarePackageService = Beans.softwarePackageService();
        for (Long hostId : hostIds) {
            String zoneName = c.get(hostZoneKey(hostId));
            ExceptionUtils.require(StringUtils.isNotBlank(zoneName), ErrorCodes.COMPUTE_HOST_ZONE_NOT_FOUND,
                    new Object[] {hostId});
            String rpmNameForZone = zone2RpmNames.get(zoneName);
            Optional<SoftwarePackageMeta> packageMeta = softwarePackageService.getPackageByFileName(rpmNameForZone);
            ExceptionUtils.require(packageMeta.isPresent(), ErrorCodes.FILE_META_NOT_FOUND,
                    new Object[] {PACKAGE_NAME, rpmNameForZone});
            processForReserving(hostId, hostServiceType, serviceName);
            Beans.hostServiceManager()
                    .reserveHost(hostId, hostServiceType, serviceName, serviceVersion, packageMeta.get().getId());
        }
    }

    /**
     * Hosts with no services, or none of this type, pass through untouched. Only the first service
     * of this type decides the outcome.
     */
    private void processForReserving(long hostId, HostServiceType serviceType, String serviceName) {
        HostEntity hostEntity = Beans.hostServiceManager().nullSafeGet(hostId);
        Collection<HostServiceEntity> services = hostEntity.getServices();
        if (CollectionUtils.isEmpty(services)) {
            return;
        }
        Optional<HostServiceEntity> serviceEntityOpt = services.stream()
            .filter(service -> serviceType.equals(service.getType()))
            .findFirst();
        if (!serviceEntityOpt.isPresent()) {
            return;
        }
        HostServiceEntity serviceEntity = serviceEntityOpt.get();
        // With the same name, the old reservation is removed so reserveHost can write it again,
        // and rerunning with the same service does not fail. With a different name, the require
        // with a false condition raises the same-service error.
        if (StringUtils.equals(serviceName, serviceEntity.getName())) {
            log.info("Host is already reserved, host ip:{}, remove the service first",
                hostEntity.getInnerIpAddress());
            Beans.hostServiceManager().removeServiceFromHost(hostEntity, serviceType, serviceName);
        } else {
            ExceptionUtils.require(false, ErrorCodes.COMPUTE_HOST_SAME_SERVICE_NOT_SUPPORTED,
                new Object[] {hostEntity.getInnerIpAddress(), serviceType});
        }
    }

    @Override
    public Context rollback(Context c) {
        // Unreserves every listed host regardless of how far run got, and does not use the package
        // id.
        String serviceType = ContextUtils.getContextValue(c, ContextKey.SERVICE_TYPE);
        String serviceName = ContextUtils.getContextValue(c, ContextKey.SERVICE_NAME);
        List<Long> hostIds = getHostIds(c);
        for (long hostId : hostIds) {
            log.info("unreserve host {}", hostId);
            Beans.hostServiceManager().unReserveHost(hostId, HostServiceType.valueOf(serviceType), serviceName);
        }
        return c;
    }

    /**
     * A blank RPM name returns 0 without any package lookup.
     */
    private Long getSoftwarePackageId(Context c) {
        String rpmName = ContextUtils.getContextValue(c, ContextKey.RPM_NAME);
        if (StringUtils.isBlank(rpmName)) {
            return 0L;
        }
        SoftwarePackageMeta softwarePackageMeta = Beans.softwarePackageService().nullSafeGetPackageByName(rpmName);
        return softwarePackageMeta.getId();
    }

    /**
     * Prefers ALL_HOST_IDS and falls back to HOST_IDS only when it is empty or absent.
     * Validate.notEmpty throws if both are empty, and a non-numeric entry makes parseLong throw.
     */
    private List<Long> getHostIds(Context context) {
        List<String> hostIdStrs = ContextUtils.getContextList(context, ContextKey.ALL_HOST_IDS);
        if (CollectionUtils.isEmpty(hostIdStrs)) {
            hostIdStrs = ContextUtils.getContextList(context, ContextKey.HOST_IDS);
        }
        Validate.notEmpty(hostIdStrs);
        return hostIdStrs.stream().map(Long::parseLong).collect(Collectors.toList());
    }

    /**
     * Builds the context key for a host's zone; for example, host 42 gives host.42.zone.
     */
    public static String hostZoneKey(long hostId) {
        return "host." + hostId + ".zone";
    }
}
