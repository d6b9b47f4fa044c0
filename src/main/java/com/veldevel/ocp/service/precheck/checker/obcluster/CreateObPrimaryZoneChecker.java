/*
 * Pre-check that the primary zone settings in a CreateObClusterParam are valid, leaving the rules
 * themselves to ObConstraints.validatePrimaryZone. A null param fails with
 * COMMON_ILLEGAL_ARGUMENT, and any exception from the validation becomes a single failed cause.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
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

@Slf4j
@Component
public class CreateObPrimaryZoneChecker implements PreCheckItem {

    @Override
    public String getItemKey() {
        return PreCheckItemKey.CREATE_OB_PRIMARY_ZONE.getKey();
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
        log.info("start CreateObPrimaryZoneChecker");
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        // This null check builds its own cause with the message "context is empty" instead of
        // using PreCheckParamExtractor.validateContextParamNotNull.
        if (param == null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                    FailedCauseUtils.buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "context is empty")));
        }

        // The validation reports problems only by throwing, so reaching the next line without an
        // exception is what makes the check pass.
        try {
            // Validate primary zone using existing logic
            ObConstraints.validatePrimaryZone(param);
            log.info("Primary zone check passed");
            return PreCheckExecuteResult.passedResult();
        } catch (Exception e) {
            log.error("Primary zone check failed", e);
            // These three codes tell FailedCauseUtils.handleException which error codes count as
            // expected outcomes of this check; what it builds for any other exception is decided
            // inside that helper.
            Set<ErrorCodes> expectedErrorCodes = Sets.newHashSet(ErrorCodes.OB_TENANT_SYS_PRIMARY_ZONE_RANDOM,
                    ErrorCodes.OB_TENANT_SYS_PRIMARY_ZONE_MULTIPLE, ErrorCodes.OB_CLUSTER_PRIMARY_ZONE_INVALID);
            PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }
    }
}
