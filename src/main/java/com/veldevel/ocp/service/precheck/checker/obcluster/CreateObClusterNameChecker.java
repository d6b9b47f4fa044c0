/*
 * Rejects a cluster create request whose name clashes with an existing cluster, and for a standby
 * request checks that the named primary exists. execute validates the name and type, then branches
 * on whether multi-cluster mode is on. Without it, the local cluster records are queried through
 * ClusterDaoManager; with it, the leader OCP cluster's operation manager is queried. In both
 * branches a PRIMARY request under OBCLOUD skips the duplicate-name check. Each failure returns at
 * once with a single cause, so one run reports at most one cause.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.PrimaryClusterInfo;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 创建 OceanBase 集群名称检查项
 * <p>
 * 检查集群名称是否符合要求：
 * <ul>
 *   <li>非多集群模式下：检查数据库中是否已存在同名集群</li>
 *   <li>多集群模式下：检查远端 OCP 是否已存在同名集群</li>
 * </ul>
 * 此检查项可并行执行
 */
@Slf4j
@Component
public class CreateObClusterNameChecker implements PreCheckItem {

    /**
     * Reads cluster records in the local database; used only when multi-cluster mode is off.
     */
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    /**
     * Provides the multi-cluster mode switch that picks the branch in execute.
     */
    @Autowired
    private OcpClusterProperty ocpClusterProperty;
    /**
     * Its isObCloud flag lets PRIMARY requests reuse an existing name in either mode.
     */
    @Autowired
    private PropertyManager propertyManager;
    /**
     * Optional bean, so it may be null; checkInMultiClusterMode tests for that before any use.
     */
    @Autowired(required = false)
    private OcpClusterManager ocpClusterManager;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.CREATE_OB_CLUSTER_NAME.getKey();
    }

    @Override
    public List<String> getDependencies() {
        // 无依赖，可与其他检查项并行执行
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
        log.info("start CreateObClusterNameChecker");

        // 从上下文中提取参数
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context,  CreateObClusterParam.class);
        // A non-null cause from the validator ends the check, with that cause as the only failure.
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "CreateObClusterParam");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        //检查集群名称
        String clusterName = param.getName();
        // Both branches below use the name as the lookup key, so an empty name is rejected first.
        if (clusterName == null || clusterName.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "cluster name is empty")));
        }

        ObClusterType clusterType = param.getType();
        // The type decides between the duplicate-name check and the primary lookup, so a null type
        // cannot be routed and fails.
        if (clusterType == null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "cluster type is null")));
        }

        // The mode is read on each execution, so each run follows the current setting.
        boolean isMcEnabled = ocpClusterProperty.isMultiClusterModeEnabled();
        
        if (isMcEnabled) {
            // 多集群模式下，检查远端 OCP 是否存在同名集群
            return checkInMultiClusterMode(param, clusterName, clusterType);
        } else {
            // 非多集群模式下，检查本地数据库是否存在同名集群
            return checkInNonMultiClusterMode(clusterName, clusterType);
        }
    }

    /**
     * 非多集群模式下的检查。
     * <p>
     * OBCLOUD 模式下跳过 PRIMARY 场景的重名检查。
     * STANDBY 场景下的 primaryCluster 存在性检查仍然执行。
     */
    private PreCheckExecuteResult checkInNonMultiClusterMode(String clusterName, ObClusterType clusterType) {
        // 检查本地数据库是否存在同名集群
        if (clusterType == ObClusterType.PRIMARY) {
            // The OBCLOUD skip sits inside the PRIMARY branch, so standby requests under OBCLOUD
            // still run the primary lookup.
            if (propertyManager.isObCloud()) {
                // OBCLOUD 模式 PRIMARY 允许复用同名，跳过本检查
                log.info("CreateObClusterNameChecker skipped duplicate-name check (obcloud), clusterName: {}", clusterName);
                return PreCheckExecuteResult.passedResult();
            }
            // 主集群：检查是否已存在同名集群
            if (!clusterDaoManager.isClusterNotExist(clusterName)) {
                // isClusterNotExist is negated, so reaching here means a cluster with this name is
                // already recorded locally.
                log.error("Cluster with name {} already exists", clusterName);
                PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                        ErrorCodes.OB_CLUSTER_ALREADY_EXISTS, clusterName);
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
            }
        } else {
            // 备集群：检查主集群是否存在
            try {
                // Every type other than PRIMARY lands here. The requested name itself is used to
                // find the primary, and the return value is unused: only a thrown exception
                // matters.
                clusterDaoManager.getPrimaryCluster(clusterName);
            } catch (Exception e) {
                // Any exception from the lookup, not only a not-found case, is reported as
                // OB_CLUSTER_PRIMARY_NOT_FOUND.
                log.error("Primary cluster with name {} not found", clusterName, e);
                PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                        ErrorCodes.OB_CLUSTER_PRIMARY_NOT_FOUND, clusterName);
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
            }
        }
        
        log.info("CreateObClusterNameChecker passed (non-mc mode), clusterName: {}, clusterType: {}",
                 clusterName, clusterType);
        return PreCheckExecuteResult.passedResult();
    }

    /**
     * 多集群模式下，检查远端 OCP 是否存在同名集群
     */
    private PreCheckExecuteResult checkInMultiClusterMode(CreateObClusterParam param, String clusterName,
            ObClusterType clusterType) {
        // The manager is injected as optional, so multi-cluster mode can be on without it. This
        // guard returns a failure instead of letting the leader lookup below run on null.
        if (ocpClusterManager == null) {
            log.error("ocpClusterManager is null in multi-cluster mode");
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_UNEXPECTED, "ocpClusterManager is null")));
        }
        
        // 获取 leader OCP 集群
        OcpCluster leader = ocpClusterManager.getLeaderOcpCluster();
        // Remote lookups go only through the leader OCP cluster, so without a leader neither
        // branch can query.
        if (leader == null) {
            log.error("Leader OCP cluster not found");
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_UNEXPECTED, "Leader OCP cluster not found")));
        }
        
        // 获取远端操作管理器
        McObClusterOperationManager leaderOperationManager = OcpMultiClusterOperationManagers
                .getMcObClusterOperationManager(leader);
        
        // Same OBCLOUD skip as in local mode, but placed after the manager and leader checks.
        // Under OBCLOUD, a PRIMARY request still fails here if no leader is found.
        if (clusterType == ObClusterType.PRIMARY) {
            if (propertyManager.isObCloud()) {
                // OBCLOUD 模式 PRIMARY 允许跨 OCP 复用同名，跳过 multi-cluster 重名检查
                log.info("CreateObClusterNameChecker skipped mc duplicate-name check (obcloud), clusterName: {}",
                         clusterName);
                return PreCheckExecuteResult.passedResult();
            }
            // 主集群：检查远端 OCP 是否已存在同名集群
            McObCluster mcObCluster = leaderOperationManager.getPrimaryMcObClusterByName(clusterName);
            // A non-null match on the leader means the name is already taken by a primary across
            // the OCP clusters.
            if (mcObCluster != null) {
                log.error("Primary cluster with name {} already exists in multi-cluster OCP", clusterName);
                PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                        ErrorCodes.MC_OCP_CLUSTER_OB_CLUSTER_ALREADY_EXISTS, clusterName);
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
            }
        } else {
            // 备集群：需要 primaryClusterInfo 来查找远端主集群
            PrimaryClusterInfo primaryClusterInfo = param.getPrimaryClusterInfo();
            // Unlike local mode, the remote lookup needs the primary's obClusterId alongside the
            // name, so a standby request without it fails here.
            if (primaryClusterInfo == null || primaryClusterInfo.getObClusterId() == null) {
                log.error("Primary cluster obClusterId is needed for standby cluster creation");
                return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                        List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "primary cluster obClusterId is needed")));
            }

            Long primaryObClusterId = primaryClusterInfo.getObClusterId();
            
            // 在远端 OCP 查找主集群
            McObCluster primaryCluster = leaderOperationManager
                    .getMcObClusterByNameAndObClusterId(clusterName, primaryObClusterId);
            
            // A match must exist for the name and obClusterId pair. The type and rootserverJson
            // checks below then confirm it can serve as a primary.
            if (primaryCluster == null) {
                log.error("Primary cluster {} with obClusterId {} not found in multi-cluster OCP",
                          clusterName, primaryObClusterId);
                return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                        List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                                ErrorCodes.OB_CLUSTER_PRIMARY_NOT_FOUND, "primary cluster not found in multi-cluster OCP")));
            }
            
            // 检查主集群类型是否正确
            if (primaryCluster.getType() != ObClusterType.PRIMARY) {
                // A cluster found by name and id may still not be a primary, so its type is
                // checked explicitly.
                log.error("Cluster {} with obClusterId {} is not a primary cluster", clusterName, primaryObClusterId);
                return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                        List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "specified cluster is not a primary cluster")));
            }
            
            // 检查主集群 rootserverJson 是否为空
            if (StringUtils.isEmpty(primaryCluster.getRootserverJson())) {
                // StringUtils.isEmpty treats null and "" alike, so a primary with no
                // rootserverJson recorded fails here.
                log.error("Primary cluster {} rootserverJson is empty", clusterName);
                return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                        List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "primary cluster rootserverJson is empty")));
            }
        }
        
        log.info("CreateObClusterNameChecker passed (mc mode), clusterName: {}, clusterType: {}",
                 clusterName, clusterType);
        return PreCheckExecuteResult.passedResult();
    }
}
