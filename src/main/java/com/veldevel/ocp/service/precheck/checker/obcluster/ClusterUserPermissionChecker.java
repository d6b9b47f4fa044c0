/*
 * Checks that the current user holds the CLUSTER:UPDATE permission on the context's cluster and on
 * every other cluster sharing its name that is neither abandoned nor read-only in sync status. It
 * loads the primary cluster, lists same-name clusters, and filters them. It then passes their IDs
 * to ResourceFilterHelper and turns any thrown exception into one failed cause.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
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
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClusterUserPermissionChecker implements PreCheckItem {
    /**
     * This is the expected-code set handed to FailedCauseUtils.handleException; it is built once
     * and only read afterwards.
     */
    private final static Set<ErrorCodes> expectErrorCodes =
            new HashSet<>(List.of(ErrorCodes.IAM_OPERATION_RESOURCES_NOT_PERMITTED));

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.CLUSTER_USER_PERMISSION.getKey();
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
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        // The cluster name is needed because the permission test covers every cluster with that
        // name, not just this ID.
        ObClusterEntity primaryObCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // Abandoned clusters and clusters whose sync status is read-only are left out, so no
        // permission is demanded on them.
        List<ObClusterEntity> allLocalObClusters = clusterDaoManager.listClusters(primaryObCluster.getName()).stream()
                .filter(cluster -> !cluster.getStatus().isAbandoned()
                        && !cluster.getSyncStatus().isReadOnly()).toList();
        List<Long> allClusterIds = allLocalObClusters.stream().map(ObClusterEntity::getId).collect(Collectors.toList());
        try {
            // The list already holds IDs, so the identity function id -> id serves as the ID
            // extractor.
            resourceFilterHelper.validateResourcesAccessible("CLUSTER:UPDATE",
                    allClusterIds, id -> id);
            return PreCheckExecuteResult.passedResult();
        } catch (Exception e) {
            // Any exception becomes a single failed cause.
            PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectErrorCodes);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(failedCause));
        }
    }
}
