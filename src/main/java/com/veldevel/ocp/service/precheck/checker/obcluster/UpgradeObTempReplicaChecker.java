package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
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
 * Upgrade OB temporary replica checker
 */
@Slf4j
@Component
public class UpgradeObTempReplicaChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.UPGRADE_OB_TEMP_REPLICA.getKey();
    }

    @Override
    public List<String> getDependencies() {
        return List.of();
    }

    @Override
    public boolean isAsync() {
        // This is the only checker among these that reports itself as async.
        return true;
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
        log.info("start UpgradeObTempReplicaChecker");
        
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        // A missing cluster id returns a single failed cause before any cluster is loaded.
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        String obVersion = primaryCluster.getObVersion();
        final String minVersionFor40 = "4.0.0.0";

        // Only check version before 4.0.0
        if (!ObSdkUtils.versionBefore(obVersion, minVersionFor40)) {
            log.info("Cluster version is not before 4.0.0, skip temp replica check");
            return PreCheckExecuteResult.passedResult();
        }

        // This checker uses the system operator factory, while the schema refresh and standby sync
        // checkers use the user one.
        ObOperator obOperator = systemObOperatorFactory.createObOperator(primaryCluster.getId());
        // Exceptions from creating the operator or running the query are not caught, so they leave
        // execute as they are.
        Long tempReplicaCount = obOperator.cluster().getTmpReplicaCount();

        // A null or zero count passes. For example, a count of 3 fails with 3 as the cause
        // argument.
        if (tempReplicaCount != null && tempReplicaCount > 0) {
            // The cause is assembled from its own i18n cause and suggestion keys instead of an
            // ErrorCodes value.
            PreCheckFailedCause failedCause = PreCheckFailedCause.builder()
                .causeI18nKey("precheck.upgrade_ob_temp_replica.error.cause")
                .causeI18nArgs(new Object[] {tempReplicaCount})
                .suggestionI18nKey("precheck.upgrade_ob_temp_replica.error.suggestion")
                .build();
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }

        log.info("Upgrade OB temp replica check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }
}
