/*
 * Static helpers for ObProxy cluster operations. They derive a cluster's summary status and its
 * per-version server counts from the server entities and copy them onto the ObproxyCluster model.
 * They also guard operations by checking server statuses, minimum versions and the proxyro
 * password format, that all given clusters share one proxyro password, and that a host runs no
 * service other than ObProxy. Most checks go through ExceptionUtils.require, so a failed check
 * throws with an ErrorCodes value instead of returning a flag. The only shared state is the static
 * server-to-cluster status table read by getObProxyClusterStatus.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxySysUserEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.ServiceSummary;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.model.obproxy.VersionStatInfo;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class ObproxyOperationHelper {

    /**
     * Characters a proxyro password may not contain: single quote, double quote and backslash. The
     * list itself is also passed into the error message.
     */
    private static final List<Character> FORBIDDEN_CHARS = Arrays.asList('\'', '"', '\\');

    /**
     * Server statuses that give the cluster the matching status directly when every server has
     * them. RUNNING is absent, so an all-running cluster is decided by the mixed-status rules
     * instead.
     */
    private static final Map<ObproxyServerStatus, ObproxyClusterStatus> statusMapping =
            new EnumMap<>(ObproxyServerStatus.class);

    static {
        statusMapping.put(ObproxyServerStatus.UNAVAILABLE, ObproxyClusterStatus.UNAVAILABLE);
        statusMapping.put(ObproxyServerStatus.DELETING, ObproxyClusterStatus.DELETING);
        statusMapping.put(ObproxyServerStatus.RESTARTING, ObproxyClusterStatus.RESTARTING);
        statusMapping.put(ObproxyServerStatus.UPGRADING, ObproxyClusterStatus.UPGRADING);
        statusMapping.put(ObproxyServerStatus.CREATING, ObproxyClusterStatus.CREATING);
        statusMapping.put(ObproxyServerStatus.STOPPING, ObproxyClusterStatus.STOPPING);
        statusMapping.put(ObproxyServerStatus.STOPPED, ObproxyClusterStatus.STOPPED);
        statusMapping.put(ObproxyServerStatus.STARTING, ObproxyClusterStatus.STARTING);
        statusMapping.put(ObproxyServerStatus.SSL_ENABLING, ObproxyClusterStatus.SSL_ENABLING);
        statusMapping.put(ObproxyServerStatus.SSL_UPDATING, ObproxyClusterStatus.SSL_UPDATING);
        statusMapping.put(ObproxyServerStatus.SSL_DISABLING, ObproxyClusterStatus.SSL_DISABLING);
    }

    /**
     * Returns the proxyro password shared by all given clusters, or null for a null or empty list.
     * Each cluster's proxyro user is loaded, and a missing one throws NotFoundException. Its
     * password is compared with the previous cluster's, so the first mismatch throws
     * PROXYRO_PASSWORD_NOT_SAME. The service is fetched from the bean context because this method
     * is static.
     */
    public static String  validateConsistentProxyroPassword(List<Long> obproxyClusterIdList) {
        if (CollectionUtils.isEmpty(obproxyClusterIdList)) {
            return null;
        }

        ObproxySysUserService obproxySysUserService = BeanUtils.getBean(ObproxySysUserService.class);
        String passwd = null;
        for (Long obproxyClusterId : obproxyClusterIdList) {
            ObproxySysUserEntity sysUser = obproxySysUserService.findObproxySysUser(obproxyClusterId, "proxyro");
            String currPasswd = sysUser.getPassword();
            ExceptionUtils.require(passwd == null || passwd.equals(currPasswd),
                    ErrorCodes.OBPROXY_CLUSTER_PROXYRO_PASSWORD_NOT_SAME);
            passwd = currPasswd;
        }
        return passwd;
    }

    /**
     * Returns false when the cluster has no minimum version recorded; otherwise the minimum
     * version is compared with 4.0.0 through ObSdkUtils.versionAfter. A null cluster throws
     * COMMON_ILLEGAL_ARGUMENT.
     */
    public static boolean isAfterObProxy4(ObproxyClusterEntity cluster) {
        ExceptionUtils.require(cluster != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "obproxy cluster");
        String minObProxyVersion = cluster.getMinObProxyVersion();
        return minObProxyVersion != null && ObSdkUtils.versionAfter(minObProxyVersion, "4.0.0");
    }

    /**
     * Applies the same test as the entity overload, but to the model object.
     */
    public static boolean isAfterObProxy4(ObproxyCluster cluster) {
        ExceptionUtils.require(cluster != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "obproxy cluster");
        String minObProxyVersion = cluster.getMinObProxyVersion();
        return minObProxyVersion != null && ObSdkUtils.versionAfter(minObProxyVersion, "4.0.0");
    }

    /**
     * Counts servers per version string and replaces the model's version list with one entry per
     * distinct version. For servers on 4.2.1, 4.2.1 and 4.1.0 it yields 4.2.1 with count 2 and
     * 4.1.0 with count 1. Entry order follows the HashMap and is not defined.
     */
    public static void attachObProxyClusterVersions(ObproxyClusterEntity clusterEntity, ObproxyCluster obproxyCluster) {
        Map<String, Integer> versionMap = new HashMap<>();
        List<VersionStatInfo> versions = new ArrayList<>();
        for (ObproxyServerEntity serverEntity : clusterEntity.getServers()) {
            String version = serverEntity.getVersion();
            versionMap.put(version, versionMap.getOrDefault(version, 0) + 1);
        }
        for (Map.Entry<String, Integer> entry : versionMap.entrySet()) {
            VersionStatInfo versionStatInfo = new VersionStatInfo();
            versionStatInfo.setVersion(entry.getKey());
            versionStatInfo.setCount(entry.getValue());
            versions.add(versionStatInfo);
        }
        obproxyCluster.setVersions(versions);
    }

    public static void attachObProxyClusterStatus(ObproxyClusterEntity clusterEntity,
            ObproxyCluster obproxyCluster) {
        obproxyCluster.setClusterStatus(getObProxyClusterStatus(clusterEntity));
    }

    /**
     * Derives the cluster status from the number of servers in each status. With no servers the
     * result is EMPTY. If every server shares a status listed in statusMapping, that mapped status
     * is returned at once. The counts partition the servers, so at most one status can match and
     * the map's iteration order does not matter. Otherwise the mixed-status rules below apply in
     * order.
     */
    public static ObproxyClusterStatus getObProxyClusterStatus(ObproxyClusterEntity clusterEntity) {
        Map<ObproxyServerStatus, Long> serverStatusStat = clusterEntity.getServers().stream()
                .collect(Collectors.groupingBy(ObproxyServerEntity::getStatus,
                        () -> new EnumMap<>(ObproxyServerStatus.class), Collectors.counting()));

        int serverCount = clusterEntity.getServers().size();
        ObproxyClusterStatus res;

        Function<ObproxyServerStatus, Long> getStatusCount = status -> serverStatusStat.getOrDefault(status, 0L);

        if (serverCount > 0) {

            for (Map.Entry<ObproxyServerStatus, ObproxyClusterStatus> entry : statusMapping.entrySet()) {
                ObproxyServerStatus serverStatus = entry.getKey();
                ObproxyClusterStatus clusterStatus = entry.getValue();

                if (getStatusCount.apply(serverStatus) == serverCount) {
                    return clusterStatus;
                }
            }

            // Mixed statuses are resolved in order. For example, 2 RUNNING and 1 STOPPED gives
            // RUNNING, and 2 RUNNING and 1 UNAVAILABLE gives NODE_CRASH. An SSL transition
            // outranks every other case except those two. Any other mix, such as RUNNING plus
            // RESTARTING, is OPERATING.
            long runningCount = getStatusCount.apply(ObproxyServerStatus.RUNNING);
            long stoppedCount = getStatusCount.apply(ObproxyServerStatus.STOPPED);
            if (runningCount > 0 && runningCount + stoppedCount == serverCount) {
                res = ObproxyClusterStatus.RUNNING;
            } else if (getStatusCount.apply(ObproxyServerStatus.UNAVAILABLE) > 0) {
                res = ObproxyClusterStatus.NODE_CRASH;
            } else if (getStatusCount.apply(ObproxyServerStatus.SSL_ENABLING) > 0) {
                res = ObproxyClusterStatus.SSL_ENABLING;
            } else if (getStatusCount.apply(ObproxyServerStatus.SSL_UPDATING) > 0) {
                res = ObproxyClusterStatus.SSL_UPDATING;
            } else if (getStatusCount.apply(ObproxyServerStatus.SSL_DISABLING) > 0) {
                res = ObproxyClusterStatus.SSL_DISABLING;
            } else {
                res = ObproxyClusterStatus.OPERATING;
            }
        } else {
            res = ObproxyClusterStatus.EMPTY;
        }

        // A locked cluster is reported as operating
        if (clusterEntity.getStatus() == ObproxyClusterLockStatus.LOCK &&
                (res == ObproxyClusterStatus.RUNNING || res == ObproxyClusterStatus.EMPTY)) {
            // Only RUNNING and EMPTY are overridden; a locked cluster already in a transitional or
            // failed status keeps that status.
            res = ObproxyClusterStatus.OPERATING;
        }

        return res;
    }

    /**
     * Reads the model's version list, as filled by attachObProxyClusterVersions. It throws with
     * the cluster name on the first version that ObSdkUtils.versionAfter does not accept against
     * minVersion. A cluster with an empty version list passes.
     */
    public static void checkObProxyServerVersionAfter(final List<ObproxyCluster> obproxyClusterList,
            final String minVersion) {
        for (ObproxyCluster obproxyCluster : obproxyClusterList) {
            for (VersionStatInfo version : obproxyCluster.getVersions()) {
                ExceptionUtils.require(ObSdkUtils.versionAfter(version.getVersion(), minVersion),
                        ErrorCodes.OBPROXY_PROXYRO_VERSION_NOT_SUPPORTED, obproxyCluster.getName());
            }
        }
    }

    /**
     * Throws on the first server whose status differs from expect, naming its IP and actual
     * status. A cluster with no servers passes.
     */
    public static void checkObProxyServerStatus(final ObproxyClusterEntity obproxyCluster,
                                                final ObproxyServerStatus expect) {
        for (ObproxyServerEntity server : obproxyCluster.getServers()) {
            ObproxyServerStatus status = server.getStatus();
            ExceptionUtils.require(status.equals(expect), ErrorCodes.OBPROXY_SERVER_STATUS_NOT_VALID,
                    server.getIp(), status);
        }
    }

    /**
     * Checks each cluster in list order and stops at the first failing server.
     */
    public static void checkObProxyServerStatus(final List<ObproxyClusterEntity> obproxyClusterList,
                                                final ObproxyServerStatus expect) {
        for (final ObproxyClusterEntity obproxyClusterEntity : obproxyClusterList) {
            checkObProxyServerStatus(obproxyClusterEntity, expect);
        }
    }

    /**
     * Null or empty passwords are accepted. Otherwise each character is checked, so a password
     * containing a backslash, for example, is rejected.
     */
    public static void checkProxyroPasswordFormat(String proxyroPasswd) {
        if (StringUtils.isEmpty(proxyroPasswd)) {
            return;
        }
        for (char c : proxyroPasswd.toCharArray()) {
            ExceptionUtils.require(!FORBIDDEN_CHARS.contains(c),
                    ErrorCodes.OBPROXY_PROXYRO_PASSWORD_CONTAINS_UNSUPPORTED_CHARACTER, FORBIDDEN_CHARS);
        }
    }

    /**
     * Returns early for a host with no services. Otherwise it collects the distinct names of every
     * service type on the host other than OB_PROXY. The condition that this list is empty goes to
     * ExceptionUtils.unExpected under OBPROXY_HOST_OCCUPIED, with the host's inner IP and the list
     * for the message.
     */
    public static void checkHostDeployedObproxyOnly(Host host) {
        if (CollectionUtils.isEmpty(host.getServices())) {
            return;
        }
        List<String> otherServiceOnHost = host.getServices().stream()
                .map(ServiceSummary::getType)
                .filter(type -> HostServiceType.OB_PROXY != type)
                .distinct()
                .map(Enum::name)
                .collect(Collectors.toList());
        ExceptionUtils.unExpected(otherServiceOnHost.size() == 0, ErrorCodes.OBPROXY_HOST_OCCUPIED,
                host.getInnerIpAddress(), otherServiceOnHost);
    }
}
