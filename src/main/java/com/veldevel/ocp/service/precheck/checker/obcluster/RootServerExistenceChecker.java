package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RootServerExistenceChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.ROOT_SERVER_EXISTENCE.getKey();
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
        log.info("start RootServerExistenceChecker");

        // The cluster id comes from the context. A null id ends the check as FAILED through the
        // validation cause.
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // This entity supplies both the version gate and the name used to find the sibling
        // clusters.
        ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);

        String obVersion = primaryCluster.getObVersion();
        if (ObSdkUtils.versionBefore(obVersion, "4.2.0.0")) {
            log.info("Cluster version is not >= 4.2.0.0, skip root server existence check");
            return PreCheckExecuteResult.passedResult();
        }

        // A shared accumulator that checkRootServerExist appends to, with one cause per cluster
        // that lacks a root server.
        List<PreCheckFailedCause> failedCauses = new ArrayList<>();

        // Check root server for all OB cluster with the same name (primary, standby, etc.)
        List<ObClusterEntity> allClusters = clusterDaoManager.listClusters(primaryCluster.getName())
                .stream()
                .filter(cluster -> !cluster.getStatus().isAbandoned())
                .filter(cluster -> !cluster.getSyncStatus().isReadOnly())
                .toList();

        // Clusters are queried one after another, so the total time grows with the number of
        // matching clusters under the 60-second default.
        for (ObClusterEntity clusterEntity : allClusters) {
            checkRootServerExist(clusterEntity.getId(), failedCauses);
        }

        if (!failedCauses.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }

        log.info("Root server existence check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }

    /**
     * Builds an operator for the given cluster, lists its servers and takes the first one flagged
     * as root server. It reports through the list argument rather than a return value. Exceptions
     * from creating the operator or listing servers are not caught and leave execute.
     */
    private void checkRootServerExist(Long clusterId, List<PreCheckFailedCause> failedCauses) {
        ObOperator obOperator = systemObOperatorFactory.createObOperator(clusterId);

        ObServer rootServer = obOperator.cluster().listServers()
                .stream()
                .filter(ObServer::getWithRootserver)
                .findFirst()
                .orElse(null);
        // No flagged server adds a ROOT_SERVER_NOT_FOUND cause that carries the cluster id as its
        // suggestion argument. For example, if the primary has a root server and one standby has
        // none, the result is one cause naming that standby's id.
        if (rootServer == null) {
            PreCheckFailedCause failedCause = FailedCauseUtils.buildFailedCauseWithSuggestionKey(
                    ErrorCodes.OB_CLUSTER_ROOT_SERVER_NOT_FOUND,
                    "precheck.root_server_existence.error.suggestion",
                    clusterId);
            failedCauses.add(failedCause);
        }
    }
}
