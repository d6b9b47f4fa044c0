/*
 * Pre-check that every zone in a CreateObClusterParam names an installable OB server package. For
 * each zone it checks, in order, that the rpm name is set, the package exists in
 * SoftwarePackageService, RpmParser recognises it as an OB package, its type matches the cluster
 * mode, and OcpRestrictions accepts it. An empty name is recorded and the next zone is still
 * checked, while any other failure is recorded and stops the loop. The result can therefore hold
 * several empty-name causes but at most one cause of any other kind.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.info.OcpRestrictions;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObZoneParam;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Check if OB RPM package is valid
 */
@Slf4j
@Component
public class CreateObRpmChecker implements PreCheckItem {

    @Autowired
    private SoftwarePackageService softwarePackageService;

    @Autowired
    private OcpRestrictions ocpRestrictions;

    /**
     * Item Key
     */
    @Override
    public String getItemKey() {
        return PreCheckItemKey.CREATE_OB_RPM.getKey();
    }

    /**
     * Dependencies
     */
    @Override
    public List<String> getDependencies() {
        return List.of();
    }

    /**
     * Async execution
     */
    @Override
    public boolean isAsync() {
        return false;
    }

    /**
     * Default timeout in seconds
     */
    @Override
    public int getDefaultTimeoutSeconds() {
        return 60;
    }

    /**
     * Unpass status
     */
    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    /**
     * Check logic
     */
    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param,
                "CreateObClusterParam");
        if (validationError != null) {
            log.error("execute CreateObRpmChecker failed, scenario: {}, param is null",
                    PreCheckParamExtractor.getScenario(context));
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }
        // The loop below iterates the zones directly, so a null list is turned into a failed cause
        // here rather than into an exception.
        if (param.getZones() == null) {
            log.error("execute CreateObRpmChecker failed, scenario: {}, zones is null",
                    PreCheckParamExtractor.getScenario(context));
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                    FailedCauseUtils.buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "CreateObClusterParam.zones is null")));
        }

        List<PreCheckFailedCause> failedCauses = new ArrayList<>();

        // For example, with zone z1 having no rpm name, z2 naming a missing package and z3 valid,
        // the result holds the empty-name cause for z1 and the not-exist cause for z2, and z3 is
        // never examined.
        for (ObZoneParam zone : param.getZones()) {
            String rpmName = zone.getRpmName();
            if (rpmName == null || rpmName.isEmpty()) {
                log.error("execute CreateObRpmChecker failed, scenario: {}, zone: {} rpmName is empty",
                        PreCheckParamExtractor.getScenario(context), zone.getName());
                failedCauses.add(FailedCauseUtils.buildFailedCauseWithoutSuggestion(ErrorCodes.OB_CLUSTER_RPM_NAME_EMPTY,
                        zone.getName()));
                continue;
            }
            // Existence is checked before any parsing, so RpmParser only sees names that
            // SoftwarePackageService reports as present.
            if (!softwarePackageService.isPackageExist(rpmName)) {
                log.error("execute CreateObRpmChecker failed, scenario: {}, package: {} not exist",
                        PreCheckParamExtractor.getScenario(context), rpmName);
                failedCauses.add(FailedCauseUtils.buildFailedCause(ErrorCodes.FILE_PACKAGE_NOT_EXIST, rpmName));
                break;
            }
            if (!RpmParser.isObRpmPackage(rpmName)) {
                log.error("execute CreateObRpmChecker failed, scenario: {}, package: {} is not OB package",
                        PreCheckParamExtractor.getScenario(context), rpmName);
                failedCauses.add(FailedCauseUtils.buildFailedCause(ErrorCodes.FILE_UNSUPPORTED_SOFTWARE_TYPE,
                        FileType.OB_SERVER_INSTALL_PACKAGE, rpmName));
                break;
            }
            // In DISTRIBUTED_SHARED_STORAGE mode the package must be of type
            // OB_AI_SERVER_INSTALL_PACKAGE. In any other mode, including a null cluster mode, that
            // type is rejected.
            boolean isSharedStorage = ClusterMode.DISTRIBUTED_SHARED_STORAGE.equals(param.getClusterMode());
            FileType rpmType = RpmParser.parse(rpmName).getType();
            if (isSharedStorage) {
                if (rpmType != FileType.OB_AI_SERVER_INSTALL_PACKAGE) {
                    log.error("execute CreateObRpmChecker failed, scenario: {}, SS cluster requires AI RPM, but: {}",
                            PreCheckParamExtractor.getScenario(context), rpmName);
                    failedCauses.add(FailedCauseUtils.buildFailedCause(ErrorCodes.FILE_UNSUPPORTED_SOFTWARE_TYPE,
                            FileType.OB_AI_SERVER_INSTALL_PACKAGE, rpmName));
                    break;
                }
                // Only the short version from RpmParser is compared, and it must satisfy
                // ObSdkUtils.versionAfter against 4.6.2.0. The same literal is passed as the
                // suggestion argument, so the message shows the required version.
                String obVersion = RpmParser.getObVersion(rpmName).getShortVersion();
                if (!ObSdkUtils.versionAfter(obVersion, "4.6.2.0")) {
                    log.error("execute CreateObRpmChecker failed, scenario: {}, AI RPM version too low: {}",
                            PreCheckParamExtractor.getScenario(context), rpmName);
                    failedCauses.add(FailedCauseUtils.buildFailedCauseWithSuggestionArgs(
                            ErrorCodes.OB_AI_CLUSTER_VERSION_NOT_SUPPORTED, null, new Object[] {"4.6.2.0"}));
                    break;
                }
            } else {
                if (rpmType == FileType.OB_AI_SERVER_INSTALL_PACKAGE) {
                    log.error("execute CreateObRpmChecker failed, scenario: {}, SN cluster requires OB RPM, but: {}",
                            PreCheckParamExtractor.getScenario(context), rpmName);
                    failedCauses.add(FailedCauseUtils.buildFailedCause(ErrorCodes.FILE_UNSUPPORTED_SOFTWARE_TYPE,
                            FileType.OB_SERVER_INSTALL_PACKAGE, rpmName));
                    break;
                }
            }
            // This last check runs only after the package type, and for shared storage the
            // version, have passed. Its exception is mapped by FailedCauseUtils.handleException,
            // with OB_CLUSTER_RPM_EDITION_NOT_MATCH as the expected code.
            try {
                ocpRestrictions.validateObSupported(rpmName);
            } catch (Exception e) {
                log.error("execute CreateObRpmChecker failed, scenario: {}, package: {} is not supported by OCP",
                        PreCheckParamExtractor.getScenario(context), rpmName, e);
                Set<ErrorCodes> expectErrorCodes = new HashSet<>(List.of(ErrorCodes.OB_CLUSTER_RPM_EDITION_NOT_MATCH));
                PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectErrorCodes);
                failedCauses.add(failedCause);
                break;
            }
        }

        if (!failedCauses.isEmpty()) {
            log.error("execute CreateObRpmChecker failed, scenario: {}, failedCauses: {}",
                    PreCheckParamExtractor.getScenario(context), failedCauses);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }

        log.info("execute CreateObRpmChecker passed, scenario: {}", PreCheckParamExtractor.getScenario(context));
        return PreCheckExecuteResult.passedResult();
    }
}
