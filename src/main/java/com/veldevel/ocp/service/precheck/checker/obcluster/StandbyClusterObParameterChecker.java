/*
 * For a STANDBY creation request, runs the startup parameters through
 * ObConstraints.checkMinResourcePoolMemoryConfig and turns an OcpException from it into a single
 * failed cause. A request that is not STANDBY, or that has null or empty startup parameters,
 * passes without calling the constraint. The check runs synchronously with a 30-second default.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.service.ob.ObConstraints;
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

import org.springframework.stereotype.Component;

/**
 * Check standby cluster OB parameters for conflicts
 * Verify startup parameters do not conflict with cluster type settings
 */
@Slf4j
@Component
public class StandbyClusterObParameterChecker implements PreCheckItem {

    @Override
    public String getItemKey() {
        return PreCheckItemKey.STANDBY_CLUSTER_OB_PARAMETER.getKey();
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
        log.info("start StandbyClusterObParameterChecker");

        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        // The null check is done here directly, building its own illegal-argument cause instead of
        // using the shared validation helper.
        if (param == null) {
            return PreCheckExecuteResult.failedResult(
                    getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "context is empty")));
        }

        // Only check for STANDBY cluster
        if (param.getType() != ObClusterType.STANDBY) {
            log.info("Cluster type is not STANDBY, skip standby cluster parameter check");
            return PreCheckExecuteResult.passedResult();
        }

        // Check startup parameters for conflict
        ObStartupParameters startupParameters = param.getStartupParameters();
        // Null and empty startup parameters are treated alike, so the constraint only ever sees a
        // non-empty set.
        if (startupParameters == null || startupParameters.isEmpty()) {
            log.info("Startup parameters is empty, skip standby cluster parameter check");
            return PreCheckExecuteResult.passedResult();
        }

        // Only OcpException is caught, so any other runtime exception from the constraint leaves
        // execute.
        try {
            // Check if there are conflicting parameters
            ObConstraints.checkMinResourcePoolMemoryConfig(ObClusterType.STANDBY, param.getName(), param);
            log.info("Standby cluster parameter check passed");
            return PreCheckExecuteResult.passedResult();
        } catch (OcpException e) {
            log.error("Standby cluster parameter check failed", e);
            // These two codes are handed to handleException together with a builder that turns a
            // code into a cause.
            Set<ErrorCodes> expectedErrorCodes = Sets.newHashSet(
                    ErrorCodes.OB_CLUSTER_PARAMETER_SETTING_CONFLICT,
                    ErrorCodes.IAM_CREDENTIAL_REQUIRED);
            PreCheckFailedCause failedCause = FailedCauseUtils.handleException(
                    e, expectedErrorCodes,
                    errorCode -> FailedCauseUtils.buildFailedCauseWithSuggestionArgs(
                            errorCode, e.getArgs(), e.getArgs()));
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }
    }
}
