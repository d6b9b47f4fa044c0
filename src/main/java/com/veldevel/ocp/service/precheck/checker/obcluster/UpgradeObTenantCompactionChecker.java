/*
 * Pre-upgrade check that fails when tenants are in major compaction on a cluster that is to be
 * upgraded. execute reads the cluster id from the context and loads that cluster. It passes at
 * once when the cluster version is older than 4.0.0.0. Otherwise it takes every cluster sharing
 * the primary's name that is neither abandoned nor read-only, and asks a system operator for each
 * one how many tenants are compacting. Each cluster with a positive count adds one failed cause,
 * and all causes are returned together.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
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

@Slf4j
@Component
public class UpgradeObTenantCompactionChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.UPGRADE_OB_TENANT_COMPACTION.getKey();
    }

    @Override
    public List<String> getDependencies() {
        return List.of();
    }

    @Override
    public boolean isAsync() {
        // Runs synchronously in the caller's thread; the remote queries below share the 60-second
        // default timeout.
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
        log.info("start UpgradeObTenantCompactionChecker");
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        // The helper returns a cause only when the id is missing and null otherwise; returning
        // early keeps a null id away from the cluster lookup.
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        String obVersion = primaryCluster.getObVersion();
        if (!ObSdkUtils.versionAfter(obVersion, "4.0.0.0") && !ObSdkUtils.versionEqual(obVersion, "4.0.0.0")) {
            log.info("Cluster version is before 4.0, skip tenant compaction check");
            return PreCheckExecuteResult.passedResult();
        }

        List<PreCheckFailedCause> failedCauses = new ArrayList<>();
        // Clusters are listed by the primary's name, so every cluster under that name is checked,
        // the primary included. Abandoned clusters and read-only synced copies are dropped.
        List<ObClusterEntity> allClusters = clusterDaoManager.listClusters(primaryCluster.getName())
                .stream()
                .filter(cluster -> !cluster.getStatus().isAbandoned())
                .filter(cluster -> !cluster.getSyncStatus().isReadOnly())
                .toList();

        // Every cluster is checked even after one fails, so the result lists every cluster that
        // has compacting tenants.
        for (ObClusterEntity clusterEntity : allClusters) {
            checkTenantCompaction(clusterEntity, failedCauses);
        }

        if (!failedCauses.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }
        log.info("Upgrade OB tenant compaction check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }

    /**
     * Opens a system operator on the cluster's id and reads its count of compacting tenants. A
     * null or zero count adds nothing, and a positive count adds one cause naming the cluster and
     * its obClusterId. Exceptions from the operator are not caught here or in execute, so they
     * leave the check.
     */
    private void checkTenantCompaction(ObClusterEntity clusterEntity, List<PreCheckFailedCause> failedCauses) {
        ObOperator obOperator = systemObOperatorFactory.createObOperator(clusterEntity.getId());
        Integer cnt = obOperator.compaction().getMajorCompactingTenantCount();
        if (cnt != null && cnt > 0) {
            PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                    ErrorCodes.OB_CLUSTER_UPGRADE_EXISTS_MAJOR_COMPACTING_TENANTS,
                    clusterEntity.getName(), clusterEntity.getObClusterId());
            failedCauses.add(failedCause);
        }
    }

}
