package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * What must hold on a cluster before it is upgraded.
 */
@Service
public class ClusterUpgradeCheckService {

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * Every tenant's compatible version must be the cluster's own version: a tenant left behind by
     * an earlier upgrade must catch up first.
     */
    public void checkTenantCompatibility(ObClusterEntity cluster) {
        ObOperator operator = userObOperatorFactory.createObOperator(cluster.getId());
        Version clusterVersion = new Version(new ObVersion(cluster.getObVersion()).getShortVersion());
        for (ObTenantParameter compatible : operator.parameter().listTenantParameters("compatible")) {
            ExceptionUtils.require(new Version(compatible.getValue()).compareTo(clusterVersion) == 0,
                    ErrorCodes.OB_CLUSTER_UPGRADE_TENANT_COMPATIBLE_VERSION_MISMATCH,
                    compatible.getTenantName(), compatible.getValue(), cluster.getObVersion());
        }
    }

    /**
     * No tablet may be in a compaction.
     */
    public void checkTabletNotInCompaction(ObClusterEntity cluster) {
        int count = userObOperatorFactory.createObOperator(cluster.getId()).cluster().getCompactionTabletCount();
        ExceptionUtils.require(count == 0, ErrorCodes.OB_CLUSTER_UPGRADE_HAVE_COMPACTION_TABLET, cluster.getName(),
                count);
    }

    /**
     * The standby clusters of the primary must stay within the major version of the target: an
     * upgrade may not take the primary to another major version than its standbys run.
     */
    public void checkStandbyTenantCrossVersion(ObClusterEntity primaryCluster, String destVersion) {
        int destMajor = major(destVersion);
        clusterDaoManager.listClusters(primaryCluster.getName()).stream()
                .filter(c -> c.getType() == ObClusterType.STANDBY)
                .forEach(standby -> ExceptionUtils.require(major(standby.getObVersion()) == destMajor,
                        ErrorCodes.OB_CLUSTER_UPGRADE_STANDBY_CROSS_VERSION, standby.getName(), standby.getObVersion(),
                        destVersion));
    }

    private static int major(String version) {
        return Integer.parseInt(new ObVersion(version).getShortVersion().split("\\.")[0]);
    }
}
