/*
 * Pre-checks that the Java extensions package an OB cluster upgrade needs is available and
 * compatible, by delegating to JvmEnvServiceUtils.checkJvmDepsJavaExtensionsForUpgrade with the
 * cluster ID and destination version. execute first rejects a null cluster ID, a missing
 * UpgradeObClusterParam and an empty destination version, each with one cause. Success is
 * signalled by the helper returning normally, and any exception it throws becomes the single
 * failed cause. The item has no dependencies, runs synchronously with a 60-second default timeout
 * and reports FAILED when not passed.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.helper.JvmEnvServiceUtils;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Upgrade OB Java extensions pre-check checker Validates Java extensions package availability and
 * compatibility
 */
@Slf4j
@Component
public class UpgradeObJavaExtensionsChecker implements PreCheckItem {

    @Override
    public String getItemKey() {
        return PreCheckItemKey.UPGRADE_OB_JAVA_EXTENSIONS.getKey();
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
        log.info("start UpgradeObJavaExtensionsChecker");

        // Get cluster ID from context
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        // The cluster ID null test is written inline with an illegal-argument cause rather than
        // through validateClusterIdNotNull, and it runs before the parameters are read.
        if (clusterId == null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils
                            .buildFailedCauseWithoutSuggestion(
                                    ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                                    "clusterId is empty")));
        }

        // Get upgrade parameters from context
        UpgradeObClusterParam param =
                PreCheckParamExtractor.getContextParam(context, UpgradeObClusterParam.class);
        PreCheckFailedCause validationError =
                PreCheckParamExtractor.validateContextParamNotNull(param, "context");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        String destVersion = param.getDestVersion();
        if (destVersion == null || destVersion.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils
                            .buildFailedCauseWithoutSuggestion(
                                    ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                                    "destVersion is empty")));
        }

        try {
            // No return value from the helper is inspected: reaching the next line means it
            // returned normally, and the check passes.
            JvmEnvServiceUtils.checkJvmDepsJavaExtensionsForUpgrade(clusterId,
                    destVersion);
            log.info("Upgrade OB Java Extensions check passed, clusterId: {}, destVersion: {}",
                    clusterId, destVersion);
            return PreCheckExecuteResult.passedResult();
        } catch (Exception e) {
            log.error("error in UpgradeObJavaExtensionsChecker, clusterId: {}, destVersion: {}",
                    clusterId, destVersion, e);
            // These four JVM-environment codes are handed to FailedCauseUtils.handleException
            // together with the exception. How the exception is turned into the single cause,
            // including exceptions outside this set, is decided in that helper.
            Set<ErrorCodes> expectedErrorCodes = new HashSet<>(List.of(
                    ErrorCodes.OB_CLUSTER_JVM_ENV_SERVICE_VERSION_NOT_SUPPORTED,
                    ErrorCodes.OB_CLUSTER_JVM_ENV_DEPS_COMPAT_FILE_NOT_FOUND,
                    ErrorCodes.OB_CLUSTER_JVM_ENV_DEPS_COMPAT_FILE_INVALID,
                    ErrorCodes.OB_CLUSTER_JVM_ENV_JAVA_EXTENSIONS_PACKAGE_NOT_FOUND));
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.handleException(e, expectedErrorCodes)));
        }
    }
}
