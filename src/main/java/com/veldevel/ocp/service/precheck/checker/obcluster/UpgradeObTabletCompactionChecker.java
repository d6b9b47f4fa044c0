package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterUpgradeCheckService;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Upgrade OB tablet compaction checker
 */
@Slf4j
@Component
public class UpgradeObTabletCompactionChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ClusterUpgradeCheckService clusterUpgradeCheckService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.UPGRADE_OB_TABLET_COMPACTION.getKey();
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
        log.info("start UpgradeObTabletCompactionChecker");
        
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        // A missing cluster id returns a single failed cause before anything else runs.
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        try {
            // Because the lookup is inside the try, a failed lookup is reported as a cause rather
            // than leaving execute.
            ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
            String obVersion = primaryCluster.getObVersion();
            final String minVersionFor40 = "4.0.0.0";
            // Skip if version is not 4.x
            if (ObSdkUtils.versionBefore(obVersion, minVersionFor40)) {
                log.info("Cluster version is not 4.x, skip tablet compaction check");
                return PreCheckExecuteResult.passedResult();
            }

            // Check tablet not in compaction
            clusterUpgradeCheckService.checkTabletNotInCompaction(primaryCluster);
            // Reaching this line means the service call returned without throwing.
            log.info("Upgrade OB tablet compaction check passed, clusterId: {}", clusterId);
            return PreCheckExecuteResult.passedResult();
        } catch (Exception e) {
            log.error("Upgrade OB tablet compaction check failed", e);
            // Compaction in progress is the only expected code, but handleException also receives
            // any other exception from the try block, including lookup failures.
            Set<ErrorCodes> expectedErrorCodes = Sets.newHashSet(
                ErrorCodes.OB_CLUSTER_UPGRADE_HAVE_COMPACTION_TABLET);
            PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes);
            // The result always holds exactly one cause, since the first exception ends the try
            // block.
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }
    }
}
