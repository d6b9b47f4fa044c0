package com.veldevel.ocp.obops.cluster.helper;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.UpgradeMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.core.version.ob.ObUpgradeVersion;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.arbitration.ArbitrationOperationHandler;
import com.veldevel.ocp.obops.cluster.ClusterOperationService;
import com.veldevel.ocp.obops.cluster.model.ServerIdentify;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.cluster.param.ObZoneParam;
import com.veldevel.ocp.obops.cluster.param.PrimaryClusterInfo;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers shared by the cluster operations.
 */
@Slf4j
public class ClusterOperationUtils {

    /**
     * The name under which a cluster's servers are reserved on their hosts: the cluster name and
     * the cluster id, so that two clusters of the same name stay apart.
     */
    public static String buildHostServiceName(String clusterName, Long obClusterId) {
        return clusterName + ":" + obClusterId;
    }

    /**
     * Hosts that may take new services: AVAILABLE and ONLINE ones.
     */
    public static boolean isHostAvailable(HostStatus status) {
        return status == HostStatus.AVAILABLE || status == HostStatus.ONLINE;
    }

    /**
     * Fills what a create request leaves out: PRIMARY type, the version of the first zone's package,
     * no startup parameters, and (for a standby) empty primary cluster info.
     */
    public static void fitCreateObClusterParam(CreateObClusterParam param) {
        if (param.getType() == null) {
            param.setType(ObClusterType.PRIMARY);
        }
        if (StringUtils.isEmpty(param.getFullVersion()) && param.getZones() != null) {
            param.getZones().stream()
                    .map(ObZoneParam::getRpmName)
                    .filter(rpmName -> rpmName != null && RpmParser.isObRpmPackage(rpmName))
                    .findFirst()
                    .ifPresent(rpmName -> param.setFullVersion(RpmParser.getObVersion(rpmName).getFullVersion()));
        }
        if (param.getStartupParameters() == null) {
            param.setStartupParameters(new ObStartupParameters());
        }
        if (param.getType() == ObClusterType.STANDBY && param.getPrimaryClusterInfo() == null) {
            param.setPrimaryClusterInfo(new PrimaryClusterInfo());
        }
    }

    /**
     * The target version is required; the mode defaults to {@link UpgradeMode#defaultVal()}.
     */
    public static void checkAndFitUpgradeObClusterParam(UpgradeObClusterParam param) {
        ExceptionUtils.illegalArgs(StringUtils.isNotBlank(param.getDestVersion()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "destVersion is required");
        if (param.getUpgradeMode() == null) {
            param.setUpgradeMode(UpgradeMode.defaultVal());
        }
    }

    /**
     * The version the cluster's servers report.
     */
    public static ObVersion getFullVersionFromObServer(ObClusterEntity cluster) {
        ObOperator operator = BeanUtils.getBean(UserObOperatorFactory.class).createObOperator(cluster.getId());
        return new ObVersion(operator.cluster().getObVersion());
    }

    /**
     * A standby is synchronized when its primary has no log left to send it.
     */
    public static boolean isStandbySynchronized(ClusterOperator clusterOperator) {
        Long unsyncClogCount = clusterOperator.getUnsyncClogCount();
        return unsyncClogCount != null && unsyncClogCount == 0L;
    }

    /**
     * Whether the hop from one version to the next on an upgrade path needs the next version's
     * package: the next version must be upgraded to from its binary, and the hop does not start at
     * the cluster's own version.
     */
    public static boolean isBinaryRequired(ObVersion currentVersion, ObUpgradeVersion from, ObUpgradeVersion to) {
        return to.isRequireFromBinary() && new ObVersion(from.getVersion()).compareTo(currentVersion) != 0;
    }

    /**
     * Base URL of the config service that the cluster's observers read their config url from.
     * This server serves every VPC from the same address.
     */
    public static String getConfigAddress(Context context, VpcEntity vpc) {
        return BeanUtils.getBean(PropertyManager.class).getConfigAddress();
    }

    /**
     * True when no zone has a backup storage package to install: MIX_OBS_RPM is blank or an empty
     * map.
     */
    public static boolean isBackupRpmEmpty(Context context) {
        String rpmNamesJson = context.get(ContextKey.MIX_OBS_RPM);
        if (StringUtils.isBlank(rpmNamesJson)) {
            return true;
        }
        Map<String, String> zone2RpmNames = MapUtils.toMap(rpmNamesJson, String.class, String.class);
        return zone2RpmNames == null || zone2RpmNames.isEmpty();
    }

    /**
     * Fails when the host still reaches the RPC or SQL port of any of the servers at its IP.
     */
    public static void checkNotExistsObServerPortsAlive(Long hostId, List<ServerIdentify> servers) {
        HostOperationService hostOperationService = BeanUtils.getBean(HostOperationService.class);
        for (ServerIdentify server : servers) {
            for (Integer port : Arrays.asList(server.getPort(), server.getSqlPort())) {
                ExceptionUtils.unExpected(port == null
                        || !hostOperationService.portConnectable(hostId, server.getIp(), port),
                        "an observer process still listens on the port", hostId, server.getIp(), port);
            }
        }
    }

    public static String buildHostServiceName(ObClusterEntity cluster) {
        return buildHostServiceName(cluster.getName(), cluster.getObClusterId());
    }

    /**
     * The edition the cluster reports; null when it does not tell.
     */
    public static String getObEditionName(ObClusterEntity cluster, ClusterOperator operator) {
        try {
            return operator.getEditionName();
        } catch (Exception e) {
            log.warn("edition of cluster {} not read: {}", cluster.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Chooses the server package of the target version for each zone of the cluster, by the
     * zone's architecture and package operating system (zone2Os overriding the stored one), and
     * puts them into the context: MIX_RPM_NAMES maps zone to package, RPM_NAME holds the first
     * zone's. Fails when a zone has no package.
     */
    public static void setUpgradeRpmContext(String targetVersion, ObClusterEntity cluster, String editionName,
            Context context, Map<String, String> zone2Os) {
        Map<String, String> zone2Rpm = new LinkedHashMap<>();
        for (ObZoneEntity zone : cluster.getZones()) {
            String os = zone2Os != null ? zone2Os.get(zone.getName()) : null;
            zone2Rpm.put(zone.getName(), findZoneObRpm(targetVersion, zone, os, editionName));
        }
        context.put(ContextKey.MIX_RPM_NAMES, JsonUtils.toJsonString(zone2Rpm));
        if (!zone2Rpm.isEmpty()) {
            context.put(ContextKey.RPM_NAME, zone2Rpm.values().iterator().next());
        }
        log.info("upgrade packages of cluster {}: {}", cluster.getName(), zone2Rpm);
    }

    /**
     * The server package of the version for the zone: of the zone's architecture and of the package
     * operating system given (the zone's own when null). Fails when there is none.
     */
    public static String findZoneObRpm(String version, ObZoneEntity zone, String operatingSystem,
            String editionName) {
        String os = operatingSystem != null ? operatingSystem : zone.getPackageOperatingSystem();
        String rpm = RpmUtils.findObRpm(BeanUtils.getBean(ClusterOperationService.class)
                .getAllObRpms(zone.getArchitecture(), os, editionName), version);
        ExceptionUtils.unExpected(rpm != null, "rpm not found", version, zone.getName(), zone.getArchitecture(), os);
        return rpm;
    }

    /**
     * Fails when a tenant served by the cluster's arbitration service has a degraded log stream;
     * the error names those tenants. A cluster without arbitration service passes.
     */
    public static void checkNotDegradedTenant(ObClusterEntity cluster) {
        if (cluster.getArbitrationService() == null) {
            return;
        }
        List<String> tenantNames = BeanUtils.getBean(ArbitrationOperationHandler.class)
                .listDegradedTenants(cluster.getArbitrationService().getId()).stream()
                .map(ObTenantEntity::getName).collect(Collectors.toList());
        ExceptionUtils.require(tenantNames.isEmpty(), ErrorCodes.ARBITRATION_CLUSTER_HAVE_DEGRADED_TENANT,
                String.join(",", tenantNames));
    }
}
