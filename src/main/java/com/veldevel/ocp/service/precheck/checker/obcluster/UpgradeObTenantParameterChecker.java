package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;
import com.veldevel.ocp.service.task.business.cluster.RecordObParameterTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class UpgradeObTenantParameterChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.UPGRADE_OB_TENANT_PARAMETER.getKey();
    }

    @Override
    public List<String> getDependencies() {
        return List.of();
    }

    @Override
    public boolean isAsync() {
        // Marked async, so the precheck framework may run it apart from the caller, still bounded
        // by the 60-second default.
        return true;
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
        log.info("start UpgradeObTenantParameterChecker");
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        String obVersion = primaryCluster.getObVersion();
        if (ObSdkUtils.versionBefore(obVersion, "4.2.0.0")) {
            log.info("Cluster version is not >= 4.2.0.0, skip tenant parameter check");
            return PreCheckExecuteResult.passedResult();
        }

        List<PreCheckFailedCause> failedCauses = new ArrayList<>();
        // This uses the same cluster selection as the compaction check: every cluster under the
        // primary's name, minus abandoned and read-only ones.
        List<ObClusterEntity> allClusters = clusterDaoManager.listClusters(primaryCluster.getName())
                .stream()
                .filter(cluster -> !cluster.getStatus().isAbandoned())
                .filter(cluster -> !cluster.getSyncStatus().isReadOnly())
                .toList();

        for (ObClusterEntity clusterEntity : allClusters) {
            try {
                // Signals a bad parameter by throwing OcpException. Only that type is caught, so
                // any other exception leaves execute.
                RecordObParameterTask.validateParameterCurrentValue(clusterEntity);
            } catch (OcpException e) {
                // These two codes get the mappings below. Any other code is dealt with inside
                // FailedCauseUtils.handleException.
                Set<ErrorCodes> expectedErrorCodes = new HashSet<>(List.of(
                        ErrorCodes.OB_CLUSTER_ROOT_SERVER_NOT_FOUND,
                        ErrorCodes.OB_TENANT_PARAMETER_NOT_FOUND
                ));
                PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes, errorCode -> {
                    // A missing tenant parameter passes the exception's args as both message and
                    // suggestion args. A missing root server passes them only to the message.
                    if (errorCode == ErrorCodes.OB_TENANT_PARAMETER_NOT_FOUND) {
                        return FailedCauseUtils.buildFailedCauseWithSuggestionArgs(errorCode, e.getArgs(), e.getArgs());
                    } else {
                        return FailedCauseUtils.buildFailedCause(errorCode, e.getArgs());
                    }
                });
                // Adds one cause per failing cluster and keeps looping, so every failing cluster
                // is reported.
                failedCauses.add(failedCause);
            }
        }

        if (!failedCauses.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }
        log.info("Upgrade OB tenant parameter check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }

}
