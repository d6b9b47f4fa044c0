/*
 * Fails OB cluster creation when any requested host lies outside the VPC given by ID or name in
 * the request, and passes when no VPC can be resolved. The membership test itself is done by
 * VpcHostUtils.validateHostsAllInVpc, which reports a mismatch by throwing. execute turns that
 * exception into a failed cause.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.compute.vpc.util.VpcHostUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ClusterHostVpcidIdenticalChecker implements PreCheckItem {

    @Override
    public String getItemKey() {
        return PreCheckItemKey.CLUSTER_HOST_VPCID_IDENTICAL.getKey();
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
        log.info("start ClusterHostVpcidIdenticalChecker");

        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "context");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        List<Long> hostIds = PreCheckParamExtractor.extractHostIds(param);
        // Unlike the instruction-set checks, an empty host list fails this check instead of
        // passing.
        if (CollectionUtils.isEmpty(hostIds)) {
            log.error("Host IDs cannot be empty");
            return PreCheckExecuteResult.failedResult(
                    getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCause(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "hostIds are empty"))
            );
        }

        // Resolve VPC ID from the VPC id or name in param
        Long vpcId = VpcHostUtils.getVpcId(param.getVpcId(), param.getVpcName());
        // getVpcId resolves the ID from either the VPC ID or the VPC name, so giving neither
        // leaves nothing to compare and the check passes.
        if (vpcId == null) {
            log.warn("VPC ID is null, skip VPC ID check");
            return PreCheckExecuteResult.passedResult();
        }

        try {
            // Validate if all hosts belong to VPC
            VpcHostUtils.validateHostsAllInVpc(vpcId, hostIds);
            log.info("Cluster host VPC ID check passed");
            return PreCheckExecuteResult.passedResult();
        } catch (Exception e) {
            log.error("Cluster host VPC ID check failed", e);
            // The set names the one error code that FailedCauseUtils.handleException is told to
            // expect when it builds the cause from the exception.
            Set<ErrorCodes> expectedErrorCodes = new HashSet<>(
                    Collections.singleton(ErrorCodes.COMPUTE_VPC_HOSTS_NOT_IN_SPECIFIC_VPC)
            );
            PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }
    }
}
