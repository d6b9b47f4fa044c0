/*
 * Tests, for shared-storage distributed clusters, whether each planned host can reach the
 * configured object storage. execute reads the create request from the context and resolves the
 * object-storage secret through CredentialService. It collects host ids from the request and
 * passes hosts and secret to ObjectStorageConnectivityCheckService. Each failure the service
 * reports becomes its own cause via toFailedCause, so one result can list several hosts. Other
 * cluster modes, and requests without a credential id, pass without any connection attempt.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.integration.ObjectStorageConnectivityCheckService;
import com.veldevel.ocp.service.integration.model.ObjectStorageConnectivityFailure;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 对象存储连通性检查器
 * 检查所有主机到对象存储的连通性
 */
@Slf4j
@Component
public class ObjectStorageConnectivityChecker implements PreCheckItem {

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private ObjectStorageConnectivityCheckService objectStorageConnectivityCheckService;

    /**
     * 获取检查项Key
     *
     * @return 检查项Key
     */
    @Override
    public String getItemKey() {
        return PreCheckItemKey.OBJECT_STORAGE_CONNECTIVITY.getKey();
    }

    /**
     * 获取依赖的检查项Key列表
     * 依赖主机状态检查
     *
     * @return 依赖的检查项Key列表
     */
    @Override
    public List<String> getDependencies() {
        // Unlike the other items in this package, it names one prerequisite item key, HOST_STATUS.
        return List.of("HOST_STATUS");
    }

    /**
     * 是否为异步检查项
     * 需要连接对象存储
     *
     * @return true表示异步执行
     */
    @Override
    public boolean isAsync() {
        return true;
    }

    /**
     * 获取默认超时时间
     * 90秒
     *
     * @return 默认超时时间（秒）
     */
    @Override
    public int getDefaultTimeoutSeconds() {
        // The longest default among the items in this package.
        return 90;
    }

    /**
     * 获取未通过状态
     * 连通性失败时为失败状态
     *
     * @return 未通过状态
     */
    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    /**
     * 执行检查
     * 检查所有主机到对象存储的连通性
     *
     * @param context 检查上下文
     * @return 检查执行结果
     */
    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("Start object storage connectivity check");

        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        if (param == null) {
            return PreCheckExecuteResult.failedResult(
                    getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "CreateObClusterParam is required")));
        }

        // Either condition skips the check: a cluster mode other than DISTRIBUTED_SHARED_STORAGE,
        // or a request that names no credential id. Both cases return a pass, not a failure.
        if (param.getClusterMode() != ClusterMode.DISTRIBUTED_SHARED_STORAGE
                || param.getObjectStorageCredentialId() == null) {
            return PreCheckExecuteResult.passedResult();
        }

        // The request supplies only the credential id, and the secret itself is read from the
        // stored credential. A credential without an object-storage secret fails below as an
        // illegal argument.
        Credential credential = credentialService.getCredential(param.getObjectStorageCredentialId());
        ObjectStorageSecret objectStorageSecret = credential.getObjectStorageSecret();
        if (objectStorageSecret == null) {
            return PreCheckExecuteResult.failedResult(
                    getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "Object storage secret is required")));
        }

        // CollectionUtils.isEmpty treats null and empty alike, so a request yielding no hosts
        // fails instead of passing with nothing probed.
        List<Long> hostIds = PreCheckParamExtractor.extractHostIds(param);
        if (CollectionUtils.isEmpty(hostIds)) {
            return PreCheckExecuteResult.failedResult(
                    getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "Host list is empty")));
        }

        List<ObjectStorageConnectivityFailure> failures = objectStorageConnectivityCheckService.checkConnectivity(
                hostIds, objectStorageSecret);

        // After this point, an empty failure list from the service is the only outcome that
        // passes.
        if (failures.isEmpty()) {
            return PreCheckExecuteResult.passedResult();
        }

        // Builds one cause per reported failure, in the service's order; e.g. two unreachable
        // hosts give a failed result with two causes.
        List<PreCheckFailedCause> failedCauses = failures.stream()
                .map(this::toFailedCause)
                .collect(Collectors.toList());

        return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
    }

    /**
     * 转换为失败原因对象
     * 将检查失败信息映射为预检查失败原因
     *
     * @param failure 连通性检查失败信息
     * @return 预检查失败原因
     */
    private PreCheckFailedCause toFailedCause(ObjectStorageConnectivityFailure failure) {
        // Prefers the host address in the message and falls back to the host id as text, e.g. an
        // entry with no address and host id 7 is shown as "7".
        String host = failure.getHostAddress() != null ? failure.getHostAddress() : String.valueOf(failure.getHostId());
        return FailedCauseUtils.buildFailedCause(
                ErrorCodes.OB_CLUSTER_OBJECT_STORAGE_CONNECTIVITY_CHECK_FAILED,
                host,
                failure.getMessage());
    }
}
