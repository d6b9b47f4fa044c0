/*
 * Verifies that the upgrade's destination version would not leave standby tenants crossing
 * versions with it. Three inputs are validated in order: the cluster id, then the
 * UpgradeObClusterParam in the context, then its destVersion. Each failure returns early with one
 * cause. The comparison itself belongs to ClusterUpgradeCheckService: returning normally means
 * pass, and any exception is mapped to exactly one failed cause. Unlike the other items here, this
 * check applies no cluster-version gate.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterUpgradeCheckService;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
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
 * Standby tenant version check: standby tenants must not cross versions with the destination
 * version of the upgrade.
 */
@Slf4j
@Component
public class StandbyTenantVersionChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * Performs the cross-version comparison; this class only prepares its inputs and turns its
     * exceptions into results.
     */
    @Autowired
    private ClusterUpgradeCheckService clusterUpgradeCheckService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.STANDBY_TENANT_VERSION.getKey();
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
        log.info("start StandbyTenantVersionChecker");
        // The cluster id is checked before the parameter, so a context missing both reports only
        // the cluster id cause.
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }
        // The parameter is looked up by its class; a context without one yields null, which the
        // next validation turns into a cause.
        UpgradeObClusterParam param = PreCheckParamExtractor.getContextParam(context, UpgradeObClusterParam.class);
        validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "UpgradeObClusterParam");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }
        String destVersion = param.getDestVersion();
        // Both null and "" are rejected here, but a whitespace-only value such as " " passes on to
        // the service unchanged.
        if (destVersion == null || destVersion.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "destVersion is empty")));
        }
        // The cluster lookup is inside the try, so a failing lookup also becomes a failed cause
        // instead of escaping execute.
        try {
            ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
            clusterUpgradeCheckService.checkStandbyTenantCrossVersion(primaryCluster, destVersion);
            log.info("Standby tenant version check passed, clusterId: {}", clusterId);
            return PreCheckExecuteResult.passedResult();
        } catch (Exception e) {
            log.error("Standby tenant version check failed", e);
            // Only the cross-version code is named as expected; how any other exception is
            // rendered is left to FailedCauseUtils.handleException.
            Set<ErrorCodes> expectedErrorCodes =
                    Sets.newHashSet(ErrorCodes.OB_CLUSTER_UPGRADE_STANDBY_CROSS_VERSION);
            PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }
    }

}
