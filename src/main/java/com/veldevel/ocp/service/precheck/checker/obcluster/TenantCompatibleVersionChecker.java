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

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tenant compatible version check (versions after 4.0.0.0 only): tenant compatibility is checked
 * for every cluster being upgraded.
 */
@Slf4j
@Component
public class TenantCompatibleVersionChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * Holds the per-cluster tenant compatibility logic; a normal return means that cluster passes.
     */
    @Autowired
    private ClusterUpgradeCheckService clusterUpgradeCheckService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.TENANT_COMPATIBLE_VERSION.getKey();
    }

    @Override
    public List<String> getDependencies() {
        return List.of();
    }

    @Override
    public boolean isAsync() {
        // Returns true, unlike the other checkers shown here, which all return false.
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
        log.info("start TenantCompatibleVersionChecker");
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }
        // Only the primary's version gates the check, even though every cluster in the upgrade set
        // is then examined.
        ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        String obVersion = primaryCluster.getObVersion();
        if (!ObSdkUtils.versionAfter(obVersion, "4.0.0.0")) {
            log.info("Cluster version is before 4.0, skip tenant compatible version check");
            return PreCheckExecuteResult.passedResult();
        }
        List<PreCheckFailedCause> failedCauses = new ArrayList<>();
        List<ObClusterEntity> allClusters = PreCheckParamExtractor.getClustersForUpgrade(primaryCluster);
        // One failing cluster does not stop the loop; each cluster's exception adds its own cause.
        for (ObClusterEntity clusterEntity : allClusters) {
            try {
                clusterUpgradeCheckService.checkTenantCompatibility(clusterEntity);
            } catch (Exception e) {
                log.error("Check tenant compatibility failed for cluster: {}", clusterEntity.getName(), e);
                Set<ErrorCodes> expectedErrorCodes =
                        Sets.newHashSet(ErrorCodes.OB_CLUSTER_UPGRADE_TENANT_COMPATIBLE_VERSION_MISMATCH);
                // Exceptions without the mismatch code, such as failures reaching a cluster, still
                // become causes rather than propagating.
                PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes);
                failedCauses.add(failedCause);
            }
        }
        // A pass requires that every cluster completed without an exception; an empty upgrade set
        // also passes.
        if (!failedCauses.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }
        log.info("Tenant compatible version check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }

}
