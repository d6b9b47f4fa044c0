package com.veldevel.ocp.obops.cluster.helper;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.UpgradeMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.version.ob.ObUpgradeVersion;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.cluster.param.ObZoneParam;
import com.veldevel.ocp.obops.cluster.param.PrimaryClusterInfo;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers shared by the cluster operations.
 */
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
}
