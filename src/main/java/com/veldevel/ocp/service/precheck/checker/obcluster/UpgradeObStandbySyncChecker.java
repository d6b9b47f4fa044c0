/*
 * Checks that every standby cluster taking part in an upgrade is in sync and runs a new enough
 * version. It walks the primary's upgrade cluster list and examines only clusters of type STANDBY.
 * For each standby it first reads a recorded sync status, then queries the cluster live for its
 * synchronization state, then compares its version against a fixed minimum. All causes are
 * collected and returned together, so a single standby can contribute up to two.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Upgrade OB standby cluster sync checker
 */
@Slf4j
@Component
public class UpgradeObStandbySyncChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    /**
     * Its multi-cluster flag decides where the recorded sync status is read from.
     */
    @Autowired
    private OcpClusterProperty ocpClusterProperty;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    private ClusterService clusterService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.UPGRADE_OB_STANDBY_SYNC.getKey();
    }

    @Override
    public List<String> getDependencies() {
        return List.of();
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public int getDefaultTimeoutSeconds() {
        return 60;
    }

    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start UpgradeObStandbySyncChecker");
        
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            // A missing cluster id returns a single failed cause before any cluster is loaded.
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        List<ObClusterEntity> allClusters = PreCheckParamExtractor.getClustersForUpgrade(primaryCluster);
        List<PreCheckFailedCause> failedCauses = new ArrayList<>();

        for (ObClusterEntity clusterEntity : allClusters) {
            // Clusters of any other type are skipped and add no cause.
            if (ObClusterType.STANDBY == clusterEntity.getType()) {
                ObSyncStatus syncStatus;
                // In multi-cluster mode the status stored on the cluster entity is used; otherwise
                // the status is fetched through ClusterService by the cluster's id.
                if (ocpClusterProperty.isMultiClusterModeEnabled()) {
                    syncStatus = clusterEntity.getSyncStatus();
                } else {
                    ClusterInfo clusterInfo = clusterService.getClusterInfo(clusterEntity.getId());
                    syncStatus = clusterInfo.getSyncStatus();
                }
                // Any status other than VALID, null included, adds a cause with the cluster id and
                // moves on. The live query and the version test then do not run for that standby.
                if (syncStatus != ObSyncStatus.VALID) {
                    PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                        ErrorCodes.OB_CLUSTER_UPGRADE_STANDBY_SYNC_STATUS_INVALID, clusterEntity.getId());
                    failedCauses.add(failedCause);
                    continue;
                }

                // A new operator is created for each standby to run the live synchronization
                // query; exceptions from it are not caught here.
                ObOperator obOperator = userObOperatorFactory.createObOperator(clusterEntity.getId());
                // The live check and the version check both run, and each can add a cause. For
                // example, a VALID standby that is not synchronized and below the minimum version
                // yields two causes with different error codes.
                if (!ClusterOperationUtils.isStandbySynchronized(obOperator.cluster())) {
                    PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                        ErrorCodes.OB_CLUSTER_UPGRADE_STANDBY_SYNC_STATUS_INVALID, clusterEntity.getId());
                    failedCauses.add(failedCause);
                }

                final String minVersionFor224 = "2.2.60";
                // The minimum version string is also passed into the cause, so the message can
                // show the required version.
                boolean versionValid = ObSdkUtils.versionAfter(clusterEntity.getObVersion(), minVersionFor224);
                if (!versionValid) {
                    PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                        ErrorCodes.OB_CLUSTER_UPGRADE_STANDBY_VERSION_NOT_SUPPORTED, minVersionFor224);
                    failedCauses.add(failedCause);
                }
            }
        }

        // The check fails if any standby added a cause. With no standby in the list, nothing is
        // added and the check passes.
        if (!failedCauses.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }

        log.info("OB upgrade standby sync check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }
}
