package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObStandbyStatus;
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

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Standby integrity check (versions after 2.2.50 and before 4.0.0.0): every standby cluster
 * reported by the primary cluster must be among the clusters being upgraded.
 */
@Slf4j
@Component
public class StandbyIntegrityChecker implements PreCheckItem {

    /**
     * Loads the primary's metadb entity, whose version decides whether the standby comparison runs
     * at all.
     */
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * Builds an ObOperator bound to the primary's metadb id, so the standby list comes from the
     * running cluster rather than from the metadb.
     */
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.STANDBY_INTEGRITY.getKey();
    }

    /**
     * An empty list means this item declares no other check it must follow.
     */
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
        // Every failedResult in execute uses this status, so changing it changes how any unpassed
        // outcome of this item is reported.
        return PreCheckStatus.FAILED;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start StandbyIntegrityChecker");
        // A missing cluster id returns the validator's cause before any metadb or cluster access.
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }
        ObClusterEntity primary = clusterDaoManager.nullSafeGetCluster(clusterId);
        String version = primary.getObVersion();
        if (ObSdkUtils.versionBefore(version, "4.0.0.0")
                && ObSdkUtils.versionAfter(version, "2.2.50")) {
            ObOperator operator = userObOperatorFactory.createObOperator(primary.getId());
            List<ObStandbyStatus> standbyStatusList = operator.cluster().listObStandbyStatus();
            // This is the upgrade set that every reported standby must belong to.
            List<ObClusterEntity> allClusters = PreCheckParamExtractor.getClustersForUpgrade(primary);
            // Standbys report an ob cluster id, so the comparison uses getObClusterId and not the
            // metadb getId.
            List<Long> allObClusterIds = allClusters.stream().map(ObClusterEntity::getObClusterId).toList();
            List<PreCheckFailedCause> failedCauses = new ArrayList<>();
            for (ObStandbyStatus standbyStatus : standbyStatusList) {
                // Example: the primary reports standbys 2 and 3 and the upgrade set holds 1 and 2;
                // only standby 3 produces a cause.
                if (!allObClusterIds.contains(standbyStatus.getClusterId())) {
                    // The cause carries both the standby's name and its id, so the message
                    // identifies which standby is not being upgraded.
                    PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                            ErrorCodes.OB_CLUSTER_UPGRADE_STANDBY_NOT_TAKEOVER,
                            standbyStatus.getClusterName(),
                            standbyStatus.getClusterId()
                    );
                    failedCauses.add(failedCause);
                }
            }
            // An empty standby list leaves no causes and therefore passes.
            if (CollectionUtils.isNotEmpty(failedCauses)) {
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
            }
        }
        // This line is reached both after a clean comparison and when the version gate skipped it,
        // so the log does not prove the comparison ran.
        log.info("Standby integrity check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }

}
