/*
 * Fails OB cluster creation when any requested host's stored hardware config marks AVX2 as
 * unsupported, but only for versions that shouldCheckAvx2 selects. It reads host overviews from
 * the metadata repository and makes no remote calls. All offending hosts are reported together in
 * one cause that lists their inner IPs.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.model.host.HardwareConfig;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class Avx2InstructionSetChecker implements PreCheckItem {

    /**
     * This is the source of each host's stored hardware config, including the avx2Supported flag.
     */
    @Autowired
    private HostOverviewRepository hostOverviewRepository;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.AVX2_INSTRUCTION_SET.getKey();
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
        log.info("start Avx2InstructionSetChecker");

        // 1. Get and validate parameters
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "context");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // Validate zones
        if (param.getZones() == null) {
            // Null zones fail here, while zones with no servers reach the empty-ID pass below.
            return PreCheckExecuteResult.failedResult(
                    getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "zones is empty"))
            );
        }

        // 2. Extract host IDs
        List<Long> hostIds = PreCheckParamExtractor.extractHostIds(param);
        // With no hosts to inspect, the check passes rather than fails.
        if (CollectionUtils.isEmpty(hostIds)) {
            log.warn("No host IDs found, skip AVX2 check");
            return PreCheckExecuteResult.passedResult();
        }

        // 3. Check version: skip when version >= 4.2.5.6 and < 4.3.0.0,
        //    or version >= 4.3.5.4 and < 4.4.0.0,
        //    or version >= 4.4.1.0
        String obVersion = param.getFullVersion();
        // A missing version also passes, and this gate runs only after the host IDs are known.
        if (obVersion == null) {
            log.warn("OB version is null, skip AVX2 check");
            return PreCheckExecuteResult.passedResult();
        }

        if (!shouldCheckAvx2(obVersion)) {
            log.info("OB version {} does not require AVX2 check, skip", obVersion);
            return PreCheckExecuteResult.passedResult();
        }

        // 4. Check AVX2 support for hosts
        List<HostOverviewEntity> hostOverviewEntities = hostOverviewRepository.findAllById(hostIds);
        List<String> notSupportAvx2HostIps = hostOverviewEntities.stream()
                .filter(entity -> {
                    HardwareConfig config = entity.getHardwareConfig();
                    // Only an explicit FALSE counts as a failure; a null config or a null
                    // avx2Supported value passes.
                    return config != null && Boolean.FALSE.equals(config.getAvx2Supported());
                })
                .map(HostOverviewEntity::getInnerIpAddress)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (!notSupportAvx2HostIps.isEmpty()) {
            log.error("Hosts do not support AVX2: {}", notSupportAvx2HostIps);
            String hostIpsStr = String.join(", ", notSupportAvx2HostIps);
            return PreCheckExecuteResult.failedResult(
                    getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCause(
                            ErrorCodes.OB_CLUSTER_HOST_NOT_SUPPORT_AVX2,
                            hostIpsStr))
            );
        }

        log.info("AVX2 instruction set check passed");
        return PreCheckExecuteResult.passedResult();
    }

    /**
     * Determine whether AVX2 check needs to be performed, condition:
     * <pre>
     * 1. Version < 4.0.0.0, perform check
     * 2. Version >= 4.2.5.6 and Version < 4.3.0.0, skip check
     * 3. Version >= 4.3.5.4 and Version < 4.4.0.0, skip check
     * 4. Version >= 4.4.1.0, skip check
     * </pre>
     * @param obVersion OB version
     * @return Whether AVX2 check needs to be performed
     */
    private boolean shouldCheckAvx2(String obVersion) {
        // Every 3.x version is checked, whatever the ranges below say.
        if (ObSdkUtils.versionBefore(obVersion, "4.0.0.0")) {
            return true;
        }

        boolean inRangeA = versionAfterOrEqual(obVersion, "4.2.5.6")
                && ObSdkUtils.versionBefore(obVersion, "4.3.0.0");
        boolean inRangeB = versionAfterOrEqual(obVersion, "4.3.5.4")
                && ObSdkUtils.versionBefore(obVersion, "4.4.0.0");
        boolean inRangeC = versionAfterOrEqual(obVersion, "4.4.1.0");

        return !inRangeA && !inRangeB && !inRangeC;
    }

    /**
     * version >= baseVersion
     * @param curr Current version
     * @param base Base version
     * @return Whether current version is greater than or equal to base version
     */
    private boolean versionAfterOrEqual(String curr, String base) {
        // ObSdkUtils offers only strict after and equal tests, so "at or after" is their
        // disjunction.
        return ObSdkUtils.versionAfter(curr, base) || ObSdkUtils.versionEqual(curr, base);
    }
}
