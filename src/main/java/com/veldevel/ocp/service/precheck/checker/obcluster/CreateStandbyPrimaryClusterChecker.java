/*
 * Validates the primary cluster that a new standby OB cluster will replicate from, before creation
 * starts. execute reads CreateObClusterParam from the context and passes at once for any type
 * other than STANDBY. Otherwise it branches on the multi-cluster mode flag. Without that mode the
 * primary is looked up by name through ClusterDaoManager and must also be RUNNING. With it the
 * primary is fetched through the leader OCP cluster's operation manager by name and obClusterId.
 * Both branches run the same two version checks, which append to one list so every version problem
 * is reported together, while a missing input fails at once with a single cause.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.PrimaryClusterInfo;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Check if primary cluster is valid when creating a standby cluster.
 */
@Slf4j
@Component
public class CreateStandbyPrimaryClusterChecker implements PreCheckItem {
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    /**
     * Optional bean that may be absent from the context, which is why checkInMultiClusterMode
     * tests it for null before any use.
     */
    @Autowired(required = false)
    private OcpClusterManager ocpClusterManager;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.CREATE_STANDBY_PRIMARY_CLUSTER.getKey();
    }

    @Override
    public List<String> getDependencies() {
        // Lists the cluster-name check item as this item's prerequisite key.
        return List.of("CREATE_OB_CLUSTER_NAME");
    }

    @Override
    public boolean isAsync() {
        // Runs synchronously, unlike the disk usage item, which declares itself async.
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
        log.info("start CreateStandbyPrimaryClusterChecker");
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        // A missing parameter object ends the check with just the validation cause; nothing after
        // this point runs.
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param,
                "CreateObClusterParam");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        ObClusterType clusterType = param.getType();
        // A null type fails rather than being treated as non-standby, so a caller must always set
        // the cluster type.
        if (clusterType == null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "cluster type is null")));
        }

        // Only check for standby cluster
        if (clusterType != ObClusterType.STANDBY) {
            log.info("Not creating standby cluster, skip primary cluster check");
            return PreCheckExecuteResult.passedResult();
        }

        String clusterName = param.getName();
        // The name identifies the primary cluster in both modes, so an empty name fails here
        // before either lookup.
        if (clusterName == null || clusterName.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "cluster name is empty")));
        }

        // Determine primary cluster version based on whether multi-cluster mode is enabled
        boolean isMcEnabled = ocpClusterProperty.isMultiClusterModeEnabled();
        // The non-multi-cluster branch needs only the name, while the multi-cluster branch also
        // requires primaryClusterInfo with an obClusterId.
        if (isMcEnabled) {
            return checkInMultiClusterMode(param, clusterName);
        } else {
            return checkInNonMultiClusterMode(clusterName);
        }
    }

    /**
     * Any exception from the DAO lookup is reported as OB_CLUSTER_PRIMARY_NOT_FOUND. After a
     * successful lookup, both version checks and the status check all run before returning, so one
     * response can carry up to three causes.
     */
    private PreCheckExecuteResult checkInNonMultiClusterMode(String clusterName) {
        List<PreCheckFailedCause> failedCauses = new ArrayList<>();

        ObClusterEntity primaryEntity;
        try {
            primaryEntity = clusterDaoManager.getPrimaryCluster(clusterName);
        } catch (Exception e) {
            log.error("Primary cluster with name {} not found", clusterName, e);
            PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                    ErrorCodes.OB_CLUSTER_PRIMARY_NOT_FOUND, clusterName);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }

        String primaryVersion = primaryEntity.getObVersion();
        checkVersionAfterStandby(clusterName, primaryEntity.getObClusterId(), primaryVersion, failedCauses);
        checkVersionBeforeOb4(clusterName, primaryEntity.getObClusterId(), primaryVersion, failedCauses);

        // Only this branch checks that the primary is RUNNING; the multi-cluster branch checks
        // versions alone.
        if (primaryEntity.getStatus() != ObClusterStatus.RUNNING) {
            log.error("Primary cluster status is {}, expected RUNNING", primaryEntity.getStatus());
            PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                    ErrorCodes.OB_CLUSTER_STATUS_NOT_VALID, clusterName, primaryEntity.getStatus(),
                    ObClusterStatus.RUNNING);
            failedCauses.add(failedCause);
        }

        if (!failedCauses.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }

        log.info("CreateStandbyPrimaryClusterChecker passed (non-mc mode), primary cluster: {}", clusterName);
        return PreCheckExecuteResult.passedResult();
    }

    /**
     * Guards run in order: manager bean present, leader OCP cluster found, obClusterId supplied,
     * primary found by name and id. Each guard returns a single cause on failure, and only after
     * all of them pass do the version checks collect their causes.
     */
    private PreCheckExecuteResult checkInMultiClusterMode(CreateObClusterParam param, String clusterName) {
        if (ocpClusterManager == null) {
            log.error("ocpClusterManager is null in multi-cluster mode");
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_UNEXPECTED, "ocpClusterManager is null")));
        }

        OcpCluster leader = ocpClusterManager.getLeaderOcpCluster();
        if (leader == null) {
            log.error("Leader OCP cluster not found");
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_UNEXPECTED, "Leader OCP cluster not found")));
        }

        PrimaryClusterInfo primaryClusterInfo = param.getPrimaryClusterInfo();
        if (primaryClusterInfo == null || primaryClusterInfo.getObClusterId() == null) {
            log.error("Primary cluster obClusterId is needed for standby cluster creation");
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "primary cluster obClusterId is needed")));
        }

        Long primaryObClusterId = primaryClusterInfo.getObClusterId();
        // The lookup always goes through the leader OCP cluster's operation manager, so a primary
        // managed by any cluster in the group is resolved from one place.
        McObClusterOperationManager leaderOperationManager =
                OcpMultiClusterOperationManagers.getMcObClusterOperationManager(leader);
        McObCluster primaryCluster = leaderOperationManager.getMcObClusterByNameAndObClusterId(
                clusterName, primaryObClusterId);
        if (primaryCluster == null) {
            log.error("Primary cluster {} with obClusterId {} not found in multi-cluster OCP",
                    clusterName, primaryObClusterId);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.OB_CLUSTER_PRIMARY_NOT_FOUND, clusterName)));
        }

        List<PreCheckFailedCause> failedCauses = new ArrayList<>();
        String primaryVersion = primaryCluster.getObVersion();
        // The obClusterId supplied by the caller is used in the version causes here, whereas the
        // non-multi-cluster branch takes it from the stored entity.
        checkVersionAfterStandby(clusterName, primaryObClusterId, primaryVersion, failedCauses);
        checkVersionBeforeOb4(clusterName, primaryObClusterId, primaryVersion, failedCauses);

        if (!failedCauses.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }

        log.info("CreateStandbyPrimaryClusterChecker passed (mc mode), primary cluster: {}", clusterName);
        return PreCheckExecuteResult.passedResult();
    }

    private void checkVersionAfterStandby(String clusterName, Long obClusterId, String primaryVersion,
                                          List<PreCheckFailedCause> failedCauses) {
        // Adds a cause when ObSdkUtils.versionAfter does not report the primary version as after
        // 2.2.50; the minimum version and the cluster id become the message arguments.
        if (!ObSdkUtils.versionAfter(primaryVersion, "2.2.50")) {
            log.error("Primary cluster version {} is before {}", primaryVersion, "2.2.50");
            PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                    ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID, clusterName, obClusterId, "2.2.50");
            failedCauses.add(failedCause);
        }
    }

    private void checkVersionBeforeOb4(String clusterName, Long obClusterId, String primaryVersion,
                                       List<PreCheckFailedCause> failedCauses) {
        if (!ObSdkUtils.versionBefore(primaryVersion, "4.0.0.0")) {
            log.error("Primary cluster version {} is after or equal to 4.0.0.0, standby not supported",
                    primaryVersion);
            PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                    ErrorCodes.OB_CLUSTER_VERSION_TOO_NEW_FOR_STANDBY, primaryVersion);
            failedCauses.add(failedCause);
        }
    }
}
