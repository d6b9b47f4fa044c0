/*
 * Confirms that the cluster named by the context is in the RUNNING state. execute reads the
 * cluster id and loads the entity through ClusterDaoManager. It then leaves the status comparison
 * to ClusterValidateUtils. Any exception from the lookup or the validation is turned into one
 * failure cause by FailedCauseUtils.handleException. The item runs synchronously and declares no
 * dependencies.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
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
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OB集群状态检查器
 * 检查集群状态是否为RUNNING
 */
@Slf4j
@Component
public class ObClusterStatusChecker implements PreCheckItem {

    /**
     * The only collaborator; the entity it returns is the sole input to the status validation.
     */
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * 获取检查项Key
     *
     * @return 检查项Key
     */
    @Override
    public String getItemKey() {
        return PreCheckItemKey.OB_CLUSTER_STATUS.getKey();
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
     * 集群状态不为RUNNING时为失败状态
     *
     * @return 未通过状态
     */
    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    /**
     * 执行检查
     * 验证集群状态是否为RUNNING
     *
     * @param context 检查上下文
     * @return 检查执行结果
     */
    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start ObClusterStatusChecker");

        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        // A missing cluster id is reported here, outside the try block, so it never goes through
        // the exception mapping below.
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // The lookup is inside the try too, so an exception while loading the cluster becomes a
        // failure result instead of leaving execute.
        try {
            ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);

            // 检查集群状态必须为RUNNING
            ClusterValidateUtils.validateClusterStatusEquals(cluster, ObClusterStatus.RUNNING);

            log.info("OB cluster status check passed, clusterId: {}", clusterId);
            return PreCheckExecuteResult.passedResult();
        } catch (Exception e) {
            log.error("OB cluster status check failed", e);
            // The expected-code set goes to handleException together with the caught exception,
            // and that call builds the cause. Whatever cause it returns, the item result is FAILED
            // and carries exactly that one cause.
            Set<ErrorCodes> expectedErrorCodes = Sets.newHashSet(ErrorCodes.OB_CLUSTER_STATUS_NOT_VALID);
            PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }
    }
}
