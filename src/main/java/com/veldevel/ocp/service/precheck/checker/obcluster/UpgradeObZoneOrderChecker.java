/*
 * Pre-upgrade check that validates the zone order requested in UpgradeObClusterParam against the
 * primary cluster, using ClusterValidateUtils.checkZoneOrder. Both the cluster id and the param
 * must be in the context, and a missing one returns a single failed cause. Any exception from the
 * lookup or the validation is turned into one failed cause with a zone-order suggestion key, so
 * execute returns a result instead of throwing.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils;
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

@Slf4j
@Component
public class UpgradeObZoneOrderChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.UPGRADE_OB_ZONE_ORDER.getKey();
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
        log.info("start UpgradeObZoneOrderChecker");
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        UpgradeObClusterParam param = PreCheckParamExtractor.getContextParam(context, UpgradeObClusterParam.class);
        // Reuses validationError. The param is named so that the failed cause can say which
        // context entry was missing.
        validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "UpgradeObClusterParam");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // The cluster lookup sits inside the try, so an unknown cluster id also ends as a failed
        // result rather than an exception.
        try {
            ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
            ClusterValidateUtils.checkZoneOrder(primaryCluster, param.getZoneOrder());
            log.info("OB upgrade zone order check passed, clusterId: {}", clusterId);
            return PreCheckExecuteResult.passedResult();
        } catch (Exception e) {
            log.error("OB upgrade zone order check failed", e);
            Set<ErrorCodes> expectedErrorCodes = Sets.newHashSet(ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
            PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes, errorCode -> {
                // Only an OcpException carries args; for any other exception args stays null.
                Object[] args = null;
                if (e instanceof OcpException) {
                    args = ((OcpException) e).getArgs();
                }
                // A null or empty args array falls back to new Object[0], so the suggestion is
                // always built with a non-null array.
                return FailedCauseUtils.buildFailedCauseWithSuggestionKey(
                        errorCode, "precheck.ob_upgrade_zone_order.invalid.suggestion",
                        args != null && args.length > 0 ? args : new Object[0]);
            });
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }
    }

}
