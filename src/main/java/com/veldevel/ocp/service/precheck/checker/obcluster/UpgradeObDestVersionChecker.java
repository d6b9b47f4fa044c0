/*
 * Pre-checks whether an OB cluster's upgrade destination version is allowed for its current
 * version and for its arbitration service. execute resolves the cluster, through
 * McObClusterOperationService when multi-cluster mode is on or directly by ID otherwise, then
 * validates the UpgradeObClusterParam and its destination version. The two version rules each add
 * a cause to a shared list instead of returning, so one run can report both problems together, and
 * an empty list means passed. The item has no dependencies, runs synchronously with a 30-second
 * default timeout and reports FAILED when not passed.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.ha.mc.McObClusterOperationService;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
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
 * Upgrade OB destination version pre-check checker Validates destination version compatibility
 */
@Slf4j
@Component
public class UpgradeObDestVersionChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.UPGRADE_OB_DEST_VERSION.getKey();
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
        return 30;
    }

    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start UpgradeObDestVersionChecker");

        // Get cluster ID from context
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause clusterIdError =
                PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (clusterIdError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(clusterIdError));
        }

        // Get cluster
        ObClusterEntity cluster;

        // Support multi-cluster mode
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            log.info("Multi-cluster mode enabled, get local ob cluster for dest version check");
            // The service is fetched from BeanUtils at call time rather than injected. The
            // context's cluster ID is mapped to local clusters, and only the first entry's OCP
            // cluster ID is used for the lookup, so the result depends on that list holding at
            // least one entry and on its order.
            McObClusterOperationService mcObClusterOperationService =
                    BeanUtils.getBean(McObClusterOperationService.class);
            List<McObCluster> localMcObClusters =
                    mcObClusterOperationService.getLocalMcObClusters(clusterId);
            cluster = clusterDaoManager
                    .nullSafeGetCluster(localMcObClusters.get(0).getOcpObClusterId());
        } else {
            cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        }

        // Get upgrade parameters from context
        UpgradeObClusterParam param =
                PreCheckParamExtractor.getContextParam(context, UpgradeObClusterParam.class);
        // The cluster is already resolved before the parameters are checked here, so a missing
        // parameter still costs a cluster read.
        PreCheckFailedCause paramError =
                PreCheckParamExtractor.validateContextParamNotNull(param, "UpgradeObClusterParam");
        if (paramError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(paramError));
        }

        String targetVersion = param.getDestVersion();
        if (targetVersion == null || targetVersion.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils
                            .buildFailedCauseWithoutSuggestion(
                                    ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                                    "destVersion is empty")));
        }

        String obVersion = cluster.getObVersion();
        List<PreCheckFailedCause> failedCauseList = new ArrayList<>();

        // Validate upgrade version: if current version < 4.0.0.0, target version must also < 4.0.0.0
        if (ObSdkUtils.versionBefore(obVersion, "4.0.0.0")) {
            boolean valid = ObSdkUtils.versionBefore(targetVersion, "4.0.0.0");
            if (!valid) {
                PreCheckFailedCause failedCause = FailedCauseUtils
                        .buildFailedCause(ErrorCodes.OB_CLUSTER_UPGRADE_TARGET_VERSION_INVALID);
                failedCauseList.add(failedCause);
            }
        }

        // Validate against arbitration service
        if (cluster.getArbitrationService() != null) {
            // Only clusters with an arbitration service are compared, and its version serves as
            // the upper bound for the target.
            String arbVersion = cluster.getArbitrationService().getVersion();
            // Only a comparison result of zero or less passes, so by major and minor version the
            // target must not rank above the arbitration service. A positive result adds a cause
            // carrying the cluster name, the target version and the arbitration version as message
            // arguments.
            boolean valid = ObVersion.compareMajorAndMinerVersion(targetVersion, arbVersion) <= 0;
            if (!valid) {
                PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                        ErrorCodes.ARBITRATION_OB_VERSION_TOO_HIGH,
                        cluster.getName(), targetVersion, arbVersion);
                failedCauseList.add(failedCause);
            }
        }

        // Returning the whole list lets one run report both the target-version and the arbitration
        // problems.
        if (!failedCauseList.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauseList);
        }

        log.info("OB upgrade dest version check passed, clusterId: {}, targetVersion: {}",
                clusterId, targetVersion);
        return PreCheckExecuteResult.passedResult();
    }
}
