/*
 * Requires the cluster to be of type PRIMARY. When multi-cluster mode is off, it also requires
 * that checkNotReadOnly raises no sync-status error. execute loads the entity once and applies the
 * two checks in order, returning at the first failure with a single cause built by
 * FailedCauseUtils. The multi-cluster flag comes from OcpClusterProperty, so the same cluster can
 * pass or fail the second step depending on that setting.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OB集群类型检查器
 * 检查集群类型和同步状态
 */
@Slf4j
@Component
public class ObClusterTypeChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * Its isMultiClusterModeEnabled flag decides whether the read-only step runs; when it is
     * enabled, only the type check applies.
     */
    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    /**
     * 获取检查项Key
     *
     * @return 检查项Key
     */
    @Override
    public String getItemKey() {
        return PreCheckItemKey.OB_CLUSTER_TYPE.getKey();
    }

    /**
     * 获取依赖的检查项Key列表
     * 无依赖
     *
     * @return 依赖的检查项Key列表
     */
    @Override
    public List<String> getDependencies() {
        return List.of();
    }

    /**
     * 是否为异步检查项
     * 纯数据库查询，同步执行
     *
     * @return 固定返回false
     */
    @Override
    public boolean isAsync() {
        return false;
    }

    /**
     * 获取默认超时时间
     * 60秒
     *
     * @return 默认超时时间（秒）
     */
    @Override
    public int getDefaultTimeoutSeconds() {
        return 60;
    }

    /**
     * 获取未通过状态
     * 类型或同步状态不符合时为失败状态
     *
     * @return 未通过状态
     */
    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    /**
     * 执行检查
     * 验证集群类型和同步状态
     *
     * @param context 检查上下文
     * @return 检查执行结果
     */
    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start ObClusterTypeChecker");

        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // This lookup is not wrapped in a try, so an exception here leaves execute instead of
        // becoming a failure cause.
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);

        // 1. 检查集群类型必须为PRIMARY
        if (!ObClusterType.PRIMARY.equals(cluster.getType())) {
            // The message arguments are the cluster id and the actual type, e.g. for cluster 12
            // they are 12 followed by its non-PRIMARY type.
            PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                    ErrorCodes.OB_CLUSTER_TYPE_NOT_VALID,
                    clusterId,
                    cluster.getType());
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }

        // 2. 单集群模式下检查同步状态
        if (!ocpClusterProperty.isMultiClusterModeEnabled()) {
            // Only OcpException is caught; any other exception type from checkNotReadOnly leaves
            // execute.
            try {
                ClusterValidateUtils.checkNotReadOnly(cluster);
            } catch (OcpException e) {
                // Only OB_CLUSTER_SYNC_STATUS_INVALID produces a failure, and its cause reuses the
                // exception's own args. Any other OcpException code is caught and dropped, and
                // execution continues to the passed result.
                if (e.getErrorCode() == ErrorCodes.OB_CLUSTER_SYNC_STATUS_INVALID) {
                    PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                            ErrorCodes.OB_CLUSTER_SYNC_STATUS_INVALID,
                            e.getArgs());
                    return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
                }
            }
        }

        // Reached when the type is PRIMARY and either multi-cluster mode is on or checkNotReadOnly
        // did not raise the sync-status code.
        log.info("OB cluster type check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }
}
