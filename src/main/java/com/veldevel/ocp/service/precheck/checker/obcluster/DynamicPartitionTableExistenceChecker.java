package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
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
 * 动态分区表存在检查器
 *
 * <p>检查项：
 * <ul>
 *   <li>检查是否存在启用动态分区的表（当集群版本 >= 4.3.5.2 时）</li>
 *   <li>如果存在启用动态分区的表，检查不通过</li>
 * </ul>
 *
 * <p>检查对象：OB 集群
 */
@Component
@Slf4j
public class DynamicPartitionTableExistenceChecker implements PreCheckItem {

    /**
     * Supplies the cluster metadata record; only its OB version is read here.
     */
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * Builds the ClusterOperator for the cluster id, which runs the table query only after the
     * version gate.
     */
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.DYNAMIC_PARTITION_TABLE_EXISTENCE.getKey();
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
        log.info("start DynamicPartitionTableExistenceChecker");

        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        // A non-null cause means the context carried no cluster id, so execute returns before any
        // lookup is done with a null id.
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // 获取集群版本
        String obVersion = primaryCluster.getObVersion();

        // 如果集群版本 < 4.3.5.2，跳过此检查
        if (ObSdkUtils.versionBefore(obVersion, "4.3.5.2")) {
            log.info("Cluster version is not >= 4.3.5.2, skip dynamic partition table existence check");
            return PreCheckExecuteResult.passedResult();
        }

        // 检查是否存在启用动态分区的表
        ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterId);
        // This call has no try/catch around it, so any exception from building the operator or
        // running the query leaves execute instead of becoming a failed cause.
        boolean exists = clusterOperator.existsEnabledDynamicPartitionTable();

        if (exists) {
            // The failure carries one cause with no message arguments, whatever the number of
            // matching tables.
            PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCause(
                    ErrorCodes.OB_CLUSTER_UPGRADE_EXISTS_ENABLED_DYNAMIC_PARTITION_TABLE);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }

        log.info("Dynamic partition table existence check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }
}
