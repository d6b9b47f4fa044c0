/*
 * Fails an upgrade pre-check when any cluster taking part in the upgrade still has tenants whose
 * schema is not refreshed. It loads the primary cluster and asks the extractor for the clusters to
 * upgrade. For each of them it gets a user-level operator and lists the unrefreshed tenants. Each
 * cluster with a non-empty list adds one cause, and all causes are returned together once the loop
 * ends.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ObOperator;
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
 * Upgrade OB schema refresh checker
 */
@Slf4j
@Component
public class UpgradeObSchemaRefreshChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.UPGRADE_OB_SCHEMA_REFRESH.getKey();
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
        log.info("start UpgradeObSchemaRefreshChecker");
        
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        // A missing cluster id returns a single failed cause before any cluster is loaded.
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        List<PreCheckFailedCause> failedCauses = new ArrayList<>();
        // Which clusters are checked, and whether that includes the primary, is decided by
        // getClustersForUpgrade, not here.
        List<ObClusterEntity> allClusters = PreCheckParamExtractor.getClustersForUpgrade(primaryCluster);
        
        for (ObClusterEntity clusterEntity : allClusters) {
            // Nothing in this loop catches exceptions, so a failure to get an operator or to run
            // the query ends execute with that exception instead of a cause.
            ObOperator obOperator = userObOperatorFactory.tryGetObOperator(clusterEntity.getId());
            List<String> unrefreshedTenants = obOperator.cluster().listUnrefreshedTenant();
            // isNotEmpty treats both a null list and an empty list as having no unrefreshed
            // tenants, so either case passes for that cluster.
            if (CollectionUtils.isNotEmpty(unrefreshedTenants)) {
                log.error("Check schema refresh failed for cluster: {}", clusterEntity.getName());
                // The cause carries the cluster name and its obClusterId but not the tenant names.
                // For example, two clusters with stale tenants give two causes.
                PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                    ErrorCodes.OB_CLUSTER_UPGRADE_TENANT_SCHEMA_NOT_REFRESHED,
                    clusterEntity.getName(), clusterEntity.getObClusterId());
                failedCauses.add(failedCause);
            }
        }

        // The list is empty only when every checked cluster reported no unrefreshed tenants.
        if (!failedCauses.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }

        log.info("Upgrade OB schema refresh check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }
}
