/*
 * Validates the startup parameters supplied in a request to create an OB cluster. execute takes
 * the CreateObClusterParam out of the context and passes at once when it holds no startup
 * parameters. Otherwise it hands the whole request to ObConstraints.validateStartupParameters. Any
 * exception thrown there is mapped to one failure cause reported as FAILED.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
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

/**
 * OB参数检查器
 * 检查创建OB集群的参数是否有效
 */
@Slf4j
@Component
public class ObParametersChecker implements PreCheckItem {


    /**
     * 获取检查项Key
     *
     * @return 检查项Key
     */
    @Override
    public String getItemKey() {
        return PreCheckItemKey.OB_PARAMETERS.getKey();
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
     * 本地计算检查，无需异步
     *
     * @return 固定返回false
     */
    @Override
    public boolean isAsync() {
        return false;
    }

    /**
     * 获取默认超时时间
     * 30秒
     *
     * @return 默认超时时间（秒）
     */
    @Override
    public int getDefaultTimeoutSeconds() {
        // The default is shorter than the 60 seconds used by the cluster lookups in this package.
        return 30;
    }

    /**
     * 获取未通过状态
     * 参数不合法时为失败状态
     *
     * @return 未通过状态
     */
    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    /**
     * 执行检查
     * 校验启动参数是否合法
     *
     * @param context 检查上下文
     * @return 检查执行结果
     */
    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start ObParametersChecker");

        // 1. 获取 CreateObClusterParam
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        // Without the create request there is nothing to validate. A missing request is therefore
        // a failure with an illegal-argument cause and no suggestion, not a pass.
        if (param == null) {
            return PreCheckExecuteResult.failedResult(
                    getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "create ob cluster param is empty")));
        }

        // 2. 检查 startupParameters 是否为空
        ObStartupParameters startupParams = param.getStartupParameters();
        // Null and empty both count as nothing to check, so a request without startup parameters
        // passes without the validator being called.
        if (startupParams == null || startupParams.isEmpty()) {
            //No need to check
            return PreCheckExecuteResult.passedResult();
        }

        // 3. 验证启动参数
        try {
            // The validator receives the whole CreateObClusterParam, not only the startup
            // parameters, so it has the rest of the request alongside them.
            ObConstraints.validateStartupParameters(param);
            log.info("OB parameters check passed");
            return PreCheckExecuteResult.passedResult();
        } catch (Exception e) {
            log.error("OB parameters check failed", e);
            // OB_CLUSTER_INVALID_STARTUP_PARAMETER and OB_PARAMETER_UNIT_REQUIRED are passed as
            // the expected codes. Any exception, whether it carries one of them or not, ends up as
            // one cause from handleException and a FAILED result.
            Set<ErrorCodes> expectedErrorCodes =
                    Sets.newHashSet(
                            ErrorCodes.OB_CLUSTER_INVALID_STARTUP_PARAMETER,
                            ErrorCodes.OB_PARAMETER_UNIT_REQUIRED
                    );
            PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }
    }
}
