/*
 * Pre-checks a cluster upgrade that runs in rolling mode, and passes at once when the mode is
 * anything else. It reads the cluster id and the UpgradeObClusterParam from the context and stops
 * with a single cause if either is missing. It then loads the cluster once and runs two
 * independent checks against it: that a rolling zone operation is allowed across all of its zones,
 * and that it has no degraded tenant. Each check catches its own exception and turns it into a
 * failed cause, so one failing check does not stop the other. Both causes can come back together
 * in one failed result.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.constant.ob.cluster.UpgradeMode;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.arbitration.ArbitrationOperationHandler;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.service.helper.MultiZoneOperationHelper;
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
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Upgrade OB rolling checker
 */
@Slf4j
@Component
public class UpgradeObRollingChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    /**
     * Not required, so the application context can start even when no such handler bean exists.
     */
    @Autowired(required = false)
    private ArbitrationOperationHandler arbitrationOperationHandler;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.UPGRADE_OB_ROLLING.getKey();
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
        // Every failing return in execute, including the early parameter checks, reports this
        // status.
        return PreCheckStatus.FAILED;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start UpgradeObRollingChecker");
        
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        // A missing cluster id ends the check with that single cause, before the parameter is read
        // or any cluster is loaded.
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        UpgradeObClusterParam param = PreCheckParamExtractor.getContextParam(context, UpgradeObClusterParam.class);
        // The same early exit applies to a missing upgrade parameter; the class name string is
        // handed to the validator together with the null value.
        validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "UpgradeObClusterParam");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // Check upgrade mode is ROLLING
        UpgradeMode upgradeMode = param.getUpgradeMode();
        // A null mode or any mode other than ROLLING passes without loading the cluster, so only
        // rolling upgrades reach the checks below.
        if (upgradeMode == null || upgradeMode != UpgradeMode.ROLLING) {
            log.info("Upgrade mode is not ROLLING, skip rolling upgrade check");
            return PreCheckExecuteResult.passedResult();
        }

        // The lookup sits outside both try blocks, so an exception thrown here leaves execute as
        // it is instead of becoming a failed cause.
        ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        List<PreCheckFailedCause> failedCauses = new ArrayList<>();

        // Check rolling zone operation
        try {
            // Zone names come from every zone of the cluster, so the rolling check covers the
            // whole cluster rather than a subset.
            List<String> zoneNameList = primaryCluster.getZones().stream()
                .map(ObZoneEntity::getName)
                .collect(Collectors.toList());
            MultiZoneOperationHelper.checkRollingZoneOperation(primaryCluster, zoneNameList);
        } catch (Exception e) {
            log.error("Check rolling zone operation failed", e);
            // The set of expected error codes is handed to handleException along with the
            // exception, and handleException decides how the cause is built.
            Set<ErrorCodes> expectedErrorCodes = Sets.newHashSet(ErrorCodes.OB_CLUSTER_ROLLING_OPERATION_NOT_SUPPORTED);
            PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes);
            failedCauses.add(failedCause);
        }

        // Check no degraded tenant in arbitration cluster
        try {
            ClusterOperationUtils.checkNotDegradedTenant(primaryCluster);
        } catch (Exception e) {
            log.error("Check degraded tenant failed", e);
            Set<ErrorCodes> expectedErrorCodes = Sets.newHashSet(ErrorCodes.ARBITRATION_CLUSTER_HAVE_DEGRADED_TENANT);
            // For the degraded-tenant case the callback builds the cause from the error code, this
            // item's suggestion key and the args carried by the exception, so those args reach the
            // message.
            PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes,
                errorCode -> {
                    Object[] args = ((OcpException) e).getArgs();
                    return FailedCauseUtils.buildFailedCauseWithSuggestionKey(errorCode,
                        "precheck.ob_upgrade_rolling.degraded_tenant.suggestion", args);
                });
            failedCauses.add(failedCause);
        }

        // The list is non-empty only when at least one of the two checks threw; if both threw,
        // both causes are reported.
        if (CollectionUtils.isNotEmpty(failedCauses)) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }

        log.info("OB upgrade rolling check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }
}
