/*
 * Checks, before an OceanBase cluster is created with an arbitration service, that the requested
 * cluster version fits the arbitration service version. execute reads CreateObClusterParam from
 * the context, loads the arbitration service by id and compares the two versions by major and
 * minor part. A cluster newer than the arbitration service fails. An older one is traced along the
 * shortest path in the upgrade graph built for the arbitration version, and fails if a step on
 * that path needs a binary. Causes from both checks go into one list, so one run can report
 * several.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.core.version.ob.ObUpgradeVersion;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.core.version.ob.ObVersionGraph;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterUpgradeService;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 创建 OceanBase 集群仲裁版本检查项
 * <p>
 * 检查 OB 集群版本与仲裁服务版本的兼容性：
 * <ul>
 *   <li>OB 集群版本不能高于仲裁服务版本
 *   <li>OB 集群版本向仲裁服务版本升级时，不能跳过关键的二进制版本
 * </ul>
 * 此检查项可并行执行
 */
@Slf4j
@Component
public class CreateObArbVersionChecker implements PreCheckItem {

    /**
     * Loads the arbitration service record, including its version string, from the id in the
     * create parameters.
     */
    @Autowired
    private ArbitrationDaoManager arbitrationDaoManager;
    /**
     * Supplies the version upgrade graph used to find the path from the cluster version to the
     * arbitration version.
     */
    @Autowired
    private ClusterUpgradeService clusterUpgradeService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.CREATE_OB_ARB_VERSION.getKey();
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
        log.info("start CreateObArbVersionChecker");

        // 从上下文中提取参数
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        // A missing parameter object fails at once, since none of the later checks can run without
        // it.
        if (param == null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "context is empty")));
        }

        // 检查是否配置了仲裁服务
        Long arbitrationServiceId = param.getArbitrationServiceId();
        // No arbitration service id means the cluster is created without arbitration, so there is
        // nothing to compare and the item passes.
        if (arbitrationServiceId == null) {
            return PreCheckExecuteResult.passedResult();
        }

        ArbitrationServiceEntity arbitration = arbitrationDaoManager.nullSafeGet(arbitrationServiceId);
        String arbitrationVersion = arbitration.getVersion();

        String obFullVersion = param.getFullVersion();
        // Checked before parsing, so an empty version fails with an argument error instead of
        // reaching the ObVersion constructor.
        if (obFullVersion == null || obFullVersion.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "ob fullVersion is null")));
        }

        ObVersion obVersion = new ObVersion(obFullVersion);
        ObVersion arbiVersion = new ObVersion(arbitrationVersion);

        List<PreCheckFailedCause> failedCauses = new ArrayList<>();

        // 检查：OB 集群版本不能高于仲裁服务版本
        if (ObVersion.compareMajorAndMinerVersion(obVersion, arbiVersion) > 0) {
            // When major and minor are equal, neither this branch nor the upgrade-path branch
            // runs, so equal versions pass.
            failedCauses.add(FailedCauseUtils.buildFailedCause(
                    ErrorCodes.ARBITRATION_OB_VERSION_TOO_HIGH,
                    param.getName(), obVersion.getShortVersion(), arbitrationVersion));
        }

        // 检查：OB 集群版本向仲裁服务版本升级时，不能跳过关键的二进制版本
        if (ObVersion.compareMajorAndMinerVersion(obVersion, arbiVersion) < 0) {
            // Stays null if the graph cannot be loaded, which also sends control to the else
            // branch below.
            List<ObUpgradeVersion> upgradePath = null;
            try {
                ObVersionGraph<ObUpgradeVersion> upgradeGraph = clusterUpgradeService.getObVersionUpgradeGraph(arbiVersion);
                upgradePath = upgradeGraph.findShortestUpgradePath(obVersion.getFullVersion(), arbiVersion.getFullVersion());
            } catch (IOException e) {
                log.error("get upgrade graph failed", e);
                // This cause comes on top of the "get upgrade path failed" cause that the null
                // path adds below, so a read error yields two causes.
                failedCauses.add(FailedCauseUtils.buildUnexpectedFailedCause(e));
            }

            if (upgradePath != null && !upgradePath.isEmpty()) {
                // The loop starts at index 1 and stops before the last element, so each pair (i,
                // i+1) from the second version onward is checked and the first step is not. For a
                // path [A, B, C, D] the pairs B→C and C→D are checked. A path of one or two
                // versions checks nothing and passes.
                for (int i = 1; i < upgradePath.size() - 1; ++i) {
                    boolean needBinary = ClusterOperationUtils
                            .isBinaryRequired(obVersion, upgradePath.get(i), upgradePath.get(i + 1));
                    if (needBinary) {
                        failedCauses.add(FailedCauseUtils.buildFailedCause(
                                ErrorCodes.ARBITRATION_OB_VERSION_CAN_NOT_DIRECT_UPGRADE_TO_ARB_VERSION,
                                param.getName(), obVersion.getShortVersion(), arbitrationVersion));
                        // One cause is enough for this item, so the scan ends at the first step
                        // that needs a binary.
                        break;
                    }
                }
            } else {
                // Reached both when the graph lookup threw and when it returned no path between
                // the two versions.
                failedCauses.add(FailedCauseUtils.buildFailedCauseWithSuggestionKey(
                        ErrorCodes.COMMON_UNEXPECTED, "get upgrade path failed"));
            }
        }

        // Both checks feed one list, so the result fails when either of them added a cause.
        if (!failedCauses.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }
        return PreCheckExecuteResult.passedResult();
    }
}
