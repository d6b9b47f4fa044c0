/*
 * Validates that the requested JVM environment can work with the OB version being installed for a
 * new cluster. execute reads the CreateObClusterParam from the context and passes when no JVM
 * environment config is given. Otherwise it hands the config and the full OB version to
 * JvmEnvServiceUtils.validateJvmEnvDependencies, which signals incompatibility by throwing. Any
 * exception becomes a single failed cause built by FailedCauseUtils.handleException, together with
 * the set of JVM-environment error codes. The item is synchronous, has no dependencies, and
 * reports failures with the FAILED status.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.helper.JvmEnvServiceUtils;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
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
 * JVM 环境依赖检查器
 *
 * <p>检查项：
 * <ul>
 *   <li>验证 JVM 环境配置的依赖兼容性（当启用 JVM 环境配置时）</li>
 *   <li>检查 OB 版本与 JVM 环境服务版本的兼容性</li>
 *   <li>检查兼容性文件是否存在且有效</li>
 *   <li>检查所需的 Java 扩展包是否存在</li>
 * </ul>
 *
 * <p>检查对象：创建 OB 集群
 * <p>适用场景：
 * <ul>
 *   <li>创建 OB 集群（启用 JVM 环境配置时）</li>
 * </ul>
 */
@Component
@Slf4j
public class JvmEnvDependenciesChecker implements PreCheckItem {

    @Override
    public String getItemKey() {
        return PreCheckItemKey.JVM_ENV_DEPENDENCIES.getKey();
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
        log.info("start JvmEnvDependenciesChecker");

        // 从上下文中获取创建集群参数
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(
                context, CreateObClusterParam.class);
        // A missing CreateObClusterParam fails the item before the JVM config is read.
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "context");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // 如果未启用 JVM 环境配置，跳过此检查
        if (param.getJvmEnvConfig() == null) {
            // No JVM environment config means there are no dependencies to validate, so the item
            // passes.
            log.info("jvmEnvConfig is null, skip JVM environment dependencies check");
            return PreCheckExecuteResult.passedResult();
        }

        try {
            // 使用 createObClusterParam 中的版本号（完整版本号）
            String fullVersion = param.getFullVersion();
            // Only null is caught here; a null full version fails the item with an
            // illegal-argument cause, while an empty string goes on to validation.
            if (fullVersion == null) {
                log.warn("OB version is null, skip JVM environment dependencies check");
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                        FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "OB version is null")));
            }

            // 调用 validateJvmEnvDependencies 进行兼容性验证
            // 如果验证失败会抛出相应的异常
            JvmEnvServiceUtils.validateJvmEnvDependencies(param.getJvmEnvConfig(), fullVersion);

            // Reached only when validation returned without throwing.
            log.info("JVM environment dependencies check passed");
            return PreCheckExecuteResult.passedResult();

        } catch (Exception e) {
            // Catches every exception, including ones thrown inside validation, so execute itself
            // does not throw from this block.
            log.error("error in JvmEnvDependenciesChecker", e);
            // 使用 handleException 处理异常，需要提供期望的错误码集合，包括 JVM 环境相关的错误码
            Set<ErrorCodes> expectedErrorCodes = new HashSet<>(List.of(
                    ErrorCodes.OB_CLUSTER_JVM_ENV_SERVICE_VERSION_NOT_SUPPORTED,
                    ErrorCodes.OB_CLUSTER_JVM_ENV_DEPS_COMPAT_FILE_NOT_FOUND,
                    ErrorCodes.OB_CLUSTER_JVM_ENV_DEPS_COMPAT_FILE_INVALID,
                    ErrorCodes.OB_CLUSTER_JVM_ENV_JAVA_EXTENSIONS_PACKAGE_NOT_FOUND
            ));
            // The set lists the four JVM-environment codes validation is expected to raise;
            // handleException gets both the exception and this set and builds the single cause
            // returned.
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                    FailedCauseUtils.handleException(e, expectedErrorCodes)));
        }
    }
}
