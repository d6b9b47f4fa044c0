/*
 * Verifies that the cluster-level parameter enable_auto_leader_switch reads TRUE on clusters whose
 * version comes before 4.0.0.0. execute takes the cluster id from the context and loads the
 * cluster entity through ClusterDaoManager to read its version. Only for older versions does it
 * ask UserObOperatorFactory for an operator and query the parameter. Each failure is reported with
 * the FAILED status from getUnpassStatus and a single i18n-keyed cause. Newer clusters, and older
 * ones whose returned values all read TRUE, pass.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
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
 * OB 集群参数检查器
 * 检查集群关键参数 enable_auto_leader_switch 是否符合要求
 */
@Slf4j
@Component
public class ObClusterParameterChecker implements PreCheckItem {

    /**
     * Serves as the query argument and as the first i18n argument of both parameter failure
     * causes, so changing it also changes those messages.
     */
    private static final String PARAM_NAME = "enable_auto_leader_switch";

    @Autowired
    private com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory userObOperatorFactory;

    /**
     * Supplies the stored cluster entity, whose version decides whether the parameter query runs
     * at all.
     */
    @Autowired
    private com.veldevel.ocp.obops.cluster.ClusterDaoManager clusterDaoManager;

    /**
     * 获取检查项Key
     *
     * @return 检查项Key
     */
    @Override
    public String getItemKey() {
        return PreCheckItemKey.OB_CLUSTER_PARAMETER.getKey();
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
     * 需要连接数据库
     *
     * @return true表示异步执行
     */
    @Override
    public boolean isAsync() {
        return true;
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
     * 参数不符合要求时为失败状态
     *
     * @return 未通过状态
     */
    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    /**
     * 执行检查
     * 查询集群参数并验证
     *
     * @param context 检查上下文
     * @return 检查执行结果
     */
    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start ObClusterParameterChecker");

        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        // A non-null result becomes the sole failure cause and ends the check before the cluster
        // is loaded, so the later lookups never run without an id.
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // 1. 获取集群信息
        com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity clusterEntity =
                clusterDaoManager.nullSafeGetCluster(clusterId);

        // 2. 判断是否需要检查
        // 仅 4.0.0.0 以下版本需要检查
        if (!com.veldevel.ocp.obsdk.util.ObSdkUtils.versionBefore(
                clusterEntity.getObVersion(), "4.0.0.0")) {
            // 不需要检查，直接通过
            return PreCheckExecuteResult.passedResult();
        }

        // 3. 获取 OB 操作对象
        com.veldevel.ocp.obsdk.operator.ObOperator ob =
                userObOperatorFactory.tryGetObOperator(clusterId);

        // 4. 查询集群参数 enable_auto_leader_switch
        List<com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter> parameters =
                ob.parameter().getClusterParameter(PARAM_NAME);

        // Null and empty are handled alike. A parameter that does not come back fails with the
        // not_found keys instead of passing, so a missing value is never accepted.
        if (parameters == null || parameters.isEmpty()) {
            log.warn("Parameter {} not found in cluster {}", PARAM_NAME, clusterId);
            PreCheckFailedCause failedCause = PreCheckFailedCause.builder()
                    .causeI18nKey("precheck.ob_cluster_parameter.not_found.cause")
                    .causeI18nArgs(new Object[] { PARAM_NAME })
                    .suggestionI18nKey("precheck.ob_cluster_parameter.not_found.suggestion")
                    .build();
            // The not_found cause has no suggestion arguments; only the cause message receives the
            // parameter name.
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }

        // 5. 检查参数值 (必须为 TRUE)
        for (com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter param : parameters) {
            // Every returned row is checked, and the first row whose value differs fails the whole
            // check. Because equalsIgnoreCase is used, "true" and "True" pass, while "FALSE"
            // fails, and so does a null value, for which equalsIgnoreCase returns false.
            String value = param.getValue();
            String expected = "TRUE";
            if (!expected.equalsIgnoreCase(value)) {
                log.warn("Parameter {} value is not TRUE, current value: {}", PARAM_NAME, value);
                // The cause arguments are name, actual value and expected value, e.g.
                // [enable_auto_leader_switch, FALSE, TRUE]. The suggestion gets only name and
                // expected value.
                PreCheckFailedCause failedCause = PreCheckFailedCause.builder()
                        .causeI18nKey("precheck.ob_cluster_parameter.invalid.cause")
                        .causeI18nArgs(new Object[] { PARAM_NAME, value, expected })
                        .suggestionI18nKey("precheck.ob_cluster_parameter.invalid.suggestion")
                        .suggestionI18nArgs(new Object[] { PARAM_NAME, expected })
                        .build();
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
            }
        }

        // Reached only when at least one row came back and every row read TRUE.
        log.info("OB cluster parameter check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }
}
