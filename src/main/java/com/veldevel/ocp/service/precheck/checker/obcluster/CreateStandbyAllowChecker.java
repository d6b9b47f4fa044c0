/*
 * Pre-check step for a cluster creation request that passes at once unless the requested type is
 * STANDBY. For a standby it finds the named primary cluster, opens an ObOperator to it and asks it
 * to verify that it accepts a standby. execute validates the context parameter, type and name,
 * then branches on multi-cluster mode. checkInNonMultiClusterMode looks the primary up in the
 * metadb, while checkInMultiClusterMode looks it up through the leader OCP cluster and builds the
 * operator either locally or from the primary's root servers and root password. Problems the
 * checks detect come back as a FAILED result with one cause, and the step declares a dependency on
 * CREATE_STANDBY_PRIMARY_CLUSTER.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import static com.veldevel.ocp.obops.cluster.util.ClusterModelMapper.buildRootSeverList;
import static com.veldevel.ocp.service.precheck.common.FailedCauseUtils.buildFailedCauseWithoutSuggestion;
import static com.veldevel.ocp.service.precheck.common.FailedCauseUtils.buildUnexpectedFailedCause;
import static com.veldevel.ocp.service.precheck.common.FailedCauseUtils.handleException;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.PrimaryClusterInfo;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 检查主集群是否允许创建备集群
 */
@Slf4j
@Component
public class CreateStandbyAllowChecker implements PreCheckItem {
    /**
     * Name of the cluster parameter read from primaries older than 2.2.60 on the metadb path; its
     * value must begin with the OCP config address.
     */
    private static final String CONFIG_URL_PARAM_NAME = "obconfig_url";

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * Optional bean that may be absent, so the multi-cluster path checks it for null and fails the
     * check rather than dereferencing it.
     */
    @Autowired(required = false)
    private OcpClusterManager ocpClusterManager;

    /**
     * Used only for primaries owned by another OCP; when absent, that branch fails with
     * COMMON_UNEXPECTED.
     */
    @Autowired(required = false)
    private McObClusterOperatorFactory mcObClusterOperatorFactory;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.CREATE_STANDBY_ALLOW.getKey();
    }

    @Override
    public List<String> getDependencies() {
        // 依赖主集群检查通过，确保主集群存在
        return List.of("CREATE_STANDBY_PRIMARY_CLUSTER");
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
        // Every unpassed outcome of this item, invalid input included, is reported with this
        // status.
        return PreCheckStatus.FAILED;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start CreateStandbyAllowChecker");
        CreateObClusterParam param =
                PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        PreCheckFailedCause validationError =
                PreCheckParamExtractor.validateContextParamNotNull(param, "CreateObClusterParam");
        // A missing parameter yields the cause built by the extractor, returned as the single
        // failure.
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // A missing type is rejected before the STANDBY test, so even a non-standby request fails
        // on it.
        ObClusterType clusterType = param.getType();
        if (clusterType == null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                    buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "cluster type is null")));
        }

        // 只对创建 standby 进行检查
        if (clusterType != ObClusterType.STANDBY) {
            // Other cluster types have nothing to verify here, so the item reports a pass rather
            // than a failure.
            log.info("Not creating standby cluster, skip allow standby check");
            return PreCheckExecuteResult.passedResult();
        }

        String clusterName = param.getName();
        // The name identifies the primary to attach to and both lookup paths need it; null and
        // empty are treated alike.
        if (clusterName == null || clusterName.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                    buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "cluster name is empty")));
        }

        // 根据是否启用多集群模式选择不同的处理逻辑
        boolean isMcEnabled = ocpClusterProperty.isMultiClusterModeEnabled();
        // The multi-cluster path also takes the full param, because it needs the primary's
        // obClusterId and root password.
        if (isMcEnabled) {
            return checkInMultiClusterMode(param, clusterName);
        }
        return checkInNonMultiClusterMode(clusterName);
    }

    /**
     * 非多集群模式下检查 standby 创建是否允许
     */
    private PreCheckExecuteResult checkInNonMultiClusterMode(String clusterName) {
        // 根据 clusterName 从 metadb 查询 primary cluster，获取 cid
        ObClusterEntity primaryEntity;
        try {
            // Any exception from the lookup, whatever its cause, is reported as primary-not-found
            // with the name as argument.
            primaryEntity = clusterDaoManager.getPrimaryCluster(clusterName);
        } catch (Exception e) {
            log.error("Primary cluster with name {} not found", clusterName, e);
            PreCheckFailedCause failedCause = buildFailedCauseWithoutSuggestion(
                    ErrorCodes.OB_CLUSTER_PRIMARY_NOT_FOUND, clusterName);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }

        // 通过 userObOperatorFactory 获取 ObOperator
        ObOperator operator;
        try {
            // The operator is built from the primary's metadb row id, so this path always reaches
            // a primary managed by this OCP.
            operator = userObOperatorFactory.createObOperator(primaryEntity.getId());
        } catch (Exception e) {
            log.error("Failed to create ObOperator for primary cluster {}", clusterName, e);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(buildUnexpectedFailedCause(e)));
        }

        // 调用 verifyAllowStandby 检查状态
        try {
            // verifyAllowStandby signals refusal by throwing; returning normally means the primary
            // accepts a standby.
            operator.cluster().verifyAllowStandby();
        } catch (Exception e) {
            log.error("Primary cluster {} does not allow standby creation", clusterName, e);
            // Only OB_CLUSTER_OPERATION_NOT_ALLOWED_ON_STANDBY is listed as expected;
            // handleException gets this set plus a builder that casts the exception to
            // OcpException and copies its args into the cause.
            Set<ErrorCodes> expectedErrorCodes = new HashSet<>(List.of(
                    ErrorCodes.OB_CLUSTER_OPERATION_NOT_ALLOWED_ON_STANDBY));
            PreCheckFailedCause failedCause = handleException(e, expectedErrorCodes,
                    errorCode -> buildFailedCauseWithoutSuggestion(errorCode, ((OcpException) e).getArgs()));
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }

        // 检查 primary cluster 的 ob 版本，< 2.2.60 检查 obconfig_url
        String primaryVersion = primaryEntity.getObVersion();
        // Example: a primary reporting 2.2.50 enters this block and needs an obconfig_url starting
        // with the OCP config address, while one reporting 2.2.70 skips it.
        if (ObSdkUtils.versionBefore(primaryVersion, "2.2.60")) {
            // Only the first returned row's value is used; if no row comes back an empty value is
            // compared instead.
            String configUrl = operator.parameter().getClusterParameter(CONFIG_URL_PARAM_NAME)
                    .stream().findFirst().map(ObParameter::getValue).orElse("");
            String configAddress = propertyManager.getConfigAddress();
            // This is a prefix match, so a URL that extends the config address with a path or
            // query still passes.
            if (!configUrl.startsWith(configAddress)) {
                log.error("Primary cluster {} config URL {} does not match OCP config address {}",
                        clusterName, configUrl, configAddress);
                PreCheckFailedCause failedCause = buildFailedCauseWithoutSuggestion(
                        ErrorCodes.OB_CLUSTER_PRIMARY_CONFIG_URL_INVALID);
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
            }
        }

        log.info("CreateStandbyAllowChecker passed (non-mc mode), primary cluster: {}", clusterName);
        return PreCheckExecuteResult.passedResult();
    }

    /**
     * 多集群模式下检查 standby 创建是否允许
     */
    private PreCheckExecuteResult checkInMultiClusterMode(CreateObClusterParam param,
            String clusterName) {
        // Multi-cluster mode can be enabled while the optional bean is missing; that case becomes
        // an unexpected failure instead of a NullPointerException.
        if (ocpClusterManager == null) {
            log.error("ocpClusterManager is null in multi-cluster mode");
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                    buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_UNEXPECTED,
                            "ocpClusterManager is null")));
        }

        // The primary is looked up through the leader's operation manager, so without a leader
        // nothing can be resolved.
        OcpCluster leader = ocpClusterManager.getLeaderOcpCluster();
        if (leader == null) {
            log.error("Leader OCP cluster not found");
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                    buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_UNEXPECTED,
                            "Leader OCP cluster not found")));
        }

        PrimaryClusterInfo primaryClusterInfo = param.getPrimaryClusterInfo();
        // Unlike the metadb path, the name alone is not enough here: the primary is matched by
        // both name and obClusterId.
        if (primaryClusterInfo == null || primaryClusterInfo.getObClusterId() == null) {
            log.error("Primary cluster obClusterId is needed for standby cluster creation");
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                    buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "primary cluster obClusterId is needed")));
        }

        Long primaryObClusterId = primaryClusterInfo.getObClusterId();
        McObClusterOperationManager leaderOperationManager =
                OcpMultiClusterOperationManagers.getMcObClusterOperationManager(leader);
        McObCluster primaryCluster = leaderOperationManager
                .getMcObClusterByNameAndObClusterId(clusterName, primaryObClusterId);

        // A null match means no cluster with this name and obClusterId pair is known; reported
        // like the metadb path, with the name as argument.
        if (primaryCluster == null) {
            log.error("Primary cluster {} with obClusterId {} not found in multi-cluster OCP",
                    clusterName, primaryObClusterId);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                    buildFailedCauseWithoutSuggestion(ErrorCodes.OB_CLUSTER_PRIMARY_NOT_FOUND,
                            clusterName)));
        }

        // 判断主集群是否属于当前 OCP
        boolean isInCurrentOcp = ocpClusterManager.getCurrentOcpClusterId()
                .equals(primaryCluster.getOcpClusterId());

        // isInCurrentOcp decides how the operator is built: a primary owned by this OCP uses its
        // local id, any other primary gets a direct connection from its root servers and root
        // password.
        ObOperator operator;
        if (isInCurrentOcp) {
            // 主集群在当前 OCP，与非多集群一致
            try {
                // getOcpObClusterId is passed where the non-mc path passes the metadb row id, so a
                // local primary is reached the same way.
                operator = userObOperatorFactory.createObOperator(
                        primaryCluster.getOcpObClusterId());
            } catch (Exception e) {
                log.error("Failed to create ObOperator for primary cluster {} in current OCP",
                        clusterName, e);
                return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                        List.of(buildUnexpectedFailedCause(e)));
            }
        } else {
            // 主集群不在当前 OCP，需要附加校验 OB 版本
            String primaryVersion = primaryCluster.getObVersion();
            // A cross-OCP primary must report a version after 2.2.60; for example 2.2.50 fails
            // here with a cause carrying name, obClusterId and the threshold, and no connection is
            // opened.
            if (!ObSdkUtils.versionAfter(primaryVersion, "2.2.60")) {
                log.error("Primary cluster {} version {} is before {}, cross-OCP standby not allowed",
                        clusterName, primaryVersion, "2.2.60");
                PreCheckFailedCause failedCause = buildFailedCauseWithoutSuggestion(
                        ErrorCodes.OB_CLUSTER_PRIMARY_CONFIG_URL_INVALID,
                        clusterName, primaryObClusterId, "2.2.60");
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
            }

            // 通过 mcObClusterOperatorFactory 创建 ObOperator
            if (mcObClusterOperatorFactory == null) {
                log.error("mcObClusterOperatorFactory is null");
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                        buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_UNEXPECTED,
                                "mcObClusterOperatorFactory is null")));
            }

            // The remote primary is reached as root with the caller-supplied password, so a null
            // or empty password fails before any connection attempt.
            String rootSysPassword = primaryClusterInfo.getRootSysPassword();
            if (rootSysPassword == null || rootSysPassword.isEmpty()) {
                log.error("Root sys password is needed for cross-OCP standby creation");
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                        buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                                "rootSysPassword is needed")));
            }

            try {
                // Each root server parsed from the stored JSON becomes an address of its IP and
                // SQL port; parse or connection errors land in the catch below as unexpected
                // failures.
                List<ObServerAddr> serverAddrList = buildRootSeverList(primaryCluster.getRootserverJson())
                        .stream()
                        .map(rs -> ObServerAddr.builder()
                                .address(rs.getSvrIp())
                                .port(rs.getSql_port())
                                .build())
                        .toList();

                operator = mcObClusterOperatorFactory.createObOperator(
                        clusterName, serverAddrList, "root", rootSysPassword);
            } catch (Exception e) {
                log.error("Failed to create ObOperator for remote primary cluster {}", clusterName, e);
                return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                        List.of(buildUnexpectedFailedCause(e)));
            }
        }

        // 调用 verifyAllowStandby 检查状态
        try {
            // Both branches converge here, so local and remote primaries face the same
            // verification and error mapping as the non-mc path.
            operator.cluster().verifyAllowStandby();
        } catch (Exception e) {
            log.error("Primary cluster {} does not allow standby creation", clusterName, e);
            Set<ErrorCodes> expectedErrorCodes = new HashSet<>(List.of(
                    ErrorCodes.OB_CLUSTER_OPERATION_NOT_ALLOWED_ON_STANDBY));
            PreCheckFailedCause failedCause = handleException(e, expectedErrorCodes,
                    errorCode -> buildFailedCauseWithoutSuggestion(errorCode, ((OcpException) e).getArgs()));
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }

        // The log records which branch built the operator, which helps tell local from cross-OCP
        // runs apart.
        log.info("CreateStandbyAllowChecker passed (mc mode), primary cluster: {}, isInCurrentOcp: {}",
                clusterName, isInCurrentOcp);
        return PreCheckExecuteResult.passedResult();
    }
}
