/*
 * Checks, for an upgrade, whether every cluster involved can be reached. It loads the cluster
 * named by the context's cluster id, expands it into the list of upgrade clusters, and tries to
 * obtain an operator for each in turn. Each cluster whose operator cannot be obtained adds one
 * failed cause, and the item fails if any exist. The checks run one after another on the calling
 * thread, so a plain ArrayList holds the causes.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Verify that all OceanBase clusters involved in the upgrade are reachable and accessible.
 */

@Slf4j
@Component
public class ObClusterConnectionChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.OB_CLUSTER_CONNECTION.getKey();
    }

    @Override
    public List<String> getDependencies() {
        return List.of();
    }

    @Override
    public boolean isAsync() {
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
        log.info("start ObClusterConnectionChecker");

        // Get cluster ID from context
        Long clusterId = PreCheckParamExtractor.getClusterId(context);

        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // For upgrade scenario, clusterId is the primary cluster ID
        // Check every cluster involved in the upgrade
        ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // Every cluster in this list is probed, and an empty list ends in a pass.
        List<ObClusterEntity> allClusters = PreCheckParamExtractor.getClustersForUpgrade(primaryCluster);

        List<PreCheckFailedCause> failedCauses = new ArrayList<>();
        // The loop carries on after a failure, so every unreachable cluster is reported, not only
        // the first.
        for (ObClusterEntity cluster : allClusters) {
            try {
                // The returned operator is discarded; the call serves only as a connectivity
                // probe, and success means it threw no exception.
                userObOperatorFactory.tryGetObOperator(cluster.getId());
                log.info("Successfully connected to cluster, clusterId: {}", cluster.getId());
            } catch (Exception e) {
                log.error("Failed to connect to cluster, clusterId: {}, error: {}",
                        cluster.getId(), e.getMessage(), e);

                // Only a connection failure is listed as expected, and handleException gets no
                // custom builder here, unlike in the disk usage checker.
                Set<ErrorCodes> expectedErrorCodes = Sets.newHashSet(
                        ErrorCodes.OB_CLUSTER_CONNECT_FAILED
                );

                PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes);
                failedCauses.add(failedCause);
            }
        }

        // One cause per unreachable cluster is returned together under the FAILED status.
        if (!failedCauses.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }

        log.info("OB cluster connection check passed for all clusters");
        return PreCheckExecuteResult.passedResult();
    }

}
