package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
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

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Upgrade OB primary tenant pre-check checker Validates that a cluster with version after 2.2.50
 * and before 4.0 that has standby status also has user tenants
 */
@Slf4j
@Component
public class UpgradeObPrimaryTenantChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.UPGRADE_OB_PRIMARY_TENANT.getKey();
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
        log.info("start UpgradeObPrimaryTenantChecker");

        // Skip check in multi-cluster mode
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            // Multi-cluster mode passes before the cluster ID is even read, so in that mode a
            // missing ID does not fail this item.
            log.info("Multi-cluster mode enabled, skip primary tenant check");
            return PreCheckExecuteResult.passedResult();
        }

        // Get cluster ID from context
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError =
                PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        ObClusterEntity primary = clusterDaoManager.nullSafeGetCluster(clusterId);
        String version = primary.getObVersion();

        // Only check when current version is after 2.2.50 and before 4.0.0.0
        if (ObSdkUtils.versionBefore(version, "4.0.0.0")
                && ObSdkUtils.versionAfter(version, "2.2.50")) {
            ObOperator operator = userObOperatorFactory.createObOperator(primary.getId());
            List<ObStandbyStatus> standbyStatusList = operator.cluster().listObStandbyStatus();
            // A standby status list that CollectionUtils.isNotEmpty rejects, whether null or
            // empty, ends the check as passed.
            if (CollectionUtils.isNotEmpty(standbyStatusList)) {
                List<ObTenantEntity> tenants = primary.getTenants();
                // The tenant count comes from the stored cluster entity, not from the operator,
                // and excludes only the tenant named exactly sys. Tenants [sys] give 0 and fail,
                // while [sys, t1] give 1 and pass.
                long tenantCnt = tenants.stream()
                        .filter(t -> !"sys".equals(t.getName()))
                        .count();
                if (tenantCnt == 0) {
                    // The failure cause carries the cluster name as its message argument, so the
                    // message can point to the cluster lacking user tenants.
                    PreCheckFailedCause failedCause = FailedCauseUtils
                            .buildFailedCause(
                                    ErrorCodes.OB_CLUSTER_UPGRADE_NOT_USER_TENANT_UNSUPPORTED,
                                    primary.getName());
                    return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                            List.of(failedCause));
                }
            }
        }

        log.info("OB upgrade primary tenant check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }
}
