package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Upgrade OB backup task pre-check checker Validates backup tasks for cluster upgrade: if cluster
 * version is 4.0 and target version is after 4.1, check for running backup tasks
 */
@Slf4j
@Component
public class UpgradeObBackupTaskChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ClusterService clusterService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.UPGRADE_OB_BACKUP_TASK.getKey();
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
        log.info("start UpgradeObBackupTaskChecker");

        // Get cluster ID from context
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError =
                PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            // Each input problem returns at once with one cause, so at most one validation failure
            // is reported per run.
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // Get upgrade parameters from context
        UpgradeObClusterParam param =
                PreCheckParamExtractor.getContextParam(context, UpgradeObClusterParam.class);
        validationError =
                PreCheckParamExtractor.validateContextParamNotNull(param, "UpgradeObClusterParam");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        String destVersion = param.getDestVersion();
        // Both null and empty destination versions are rejected here, before any cluster is read,
        // because the version gate below needs a value to compare.
        if (destVersion == null || destVersion.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils
                            .buildFailedCauseWithoutSuggestion(
                                    ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                                    "destVersion is empty")));
        }

        // Get cluster
        ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);

        String obVersion = primaryCluster.getObVersion();
        if (!ObSdkUtils.versionEqual(obVersion, "4.0.0.0") || !ObSdkUtils.versionAfter(destVersion, "4.1.0.0")) {
            log.info("Cluster version is not 4.0 or target version is not >= 4.1, skip backup task check");
            return PreCheckExecuteResult.passedResult();
        }

        boolean hasRunningBackupTasks =
                clusterService.hasRunningBackupTasks(primaryCluster.getId());
        if (hasRunningBackupTasks) {
            // A running backup task on a 4.0 cluster yields the backup-file-compatibility error
            // code, built with buildFailedCause, unlike the argument errors above, which are built
            // without a suggestion.
            PreCheckFailedCause failedCause = FailedCauseUtils
                    .buildFailedCause(
                            ErrorCodes.OB_CLUSTER_UPGRADE_BACKUP_FILE_NOT_COMPATIBLE);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }

        log.info("Upgrade OB backup task check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }
}
