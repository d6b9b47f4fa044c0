package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.ObConstraints;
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
 * Sys tenant zone priority check (versions before 4.0.0.0): sys tenant primary_zone should not be
 * random or multiple zones.
 */
@Slf4j
@Component
public class SysZonePriorityChecker implements PreCheckItem {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    /**
     * Supplies the multi-cluster mode flag that chooses between the remote and the local source
     * for the primary zone.
     */
    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    /**
     * The bean is optional and may be null, so multi-cluster mode alone is not enough to take the
     * remote path; see the null test in execute.
     */
    @Autowired(required = false)
    private OcpClusterManager ocpClusterManager;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.SYS_ZONE_PRIORITY.getKey();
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
        log.info("start SysZonePriorityChecker");
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }
        ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        String obVersion = primaryCluster.getObVersion();
        if (!ObSdkUtils.versionBefore(obVersion, "4.0.0.0")) {
            log.info("Cluster version is not before 4.0, skip sys zone priority check");
            return PreCheckExecuteResult.passedResult();
        }
        List<PreCheckFailedCause> failedCauses = new ArrayList<>();
        List<ObClusterEntity> allClusters = PreCheckParamExtractor.getClustersForUpgrade(primaryCluster);
        // The version gate uses only the primary's version, but each cluster is validated below
        // against its own version.
        for (ObClusterEntity clusterEntity : allClusters) {
            // The try is per cluster, so a lookup or validation exception for one cluster is
            // recorded and the loop moves on.
            try {
                String sysTenantPrimaryZone;
                // If the mode is enabled but the manager bean is absent, this falls back to the
                // local metadb branch rather than failing.
                if (ocpClusterProperty.isMultiClusterModeEnabled() && ocpClusterManager != null) {
                    // Finds this cluster's multi-cluster record by name and ob cluster id,
                    // preferring the leader. Its OCP cluster id then selects the tenant operation
                    // manager that reads the "sys" tenant's primary zone.
                    McObCluster mcObCluster = OcpMultiClusterOperationManagers
                            .getMcObClusterOperationManagerPreferLeader()
                            .getMcObClusterByNameAndObClusterId(clusterEntity.getName(), clusterEntity.getObClusterId());
                    sysTenantPrimaryZone = OcpMultiClusterOperationManagers
                            .getObTenantOperationManager(ocpClusterManager.getOcpCluster(mcObCluster.getOcpClusterId()))
                            .getObTenantPrimaryZone(clusterEntity.getId(), "sys");
                } else {
                    // Local path: the primary zone stored on the metadb sys tenant entity for this
                    // cluster's metadb id.
                    ObTenantEntity sysTenant = tenantDaoManager.getSysTenant(clusterEntity.getId());
                    sysTenantPrimaryZone = sysTenant.getPrimaryZone();
                }
                // The cluster's own version is passed along, so clusters in the upgrade set with
                // different versions are each judged by their own version.
                ObConstraints.validateSysPrimaryZone(sysTenantPrimaryZone, clusterEntity.getObVersion());
            } catch (Exception e) {
                log.error("Sys zone priority check failed for cluster: {}", clusterEntity.getName(), e);
                Set<ErrorCodes> expectedErrorCodes =
                        Sets.newHashSet(
                                ErrorCodes.OB_TENANT_SYS_PRIMARY_ZONE_RANDOM,
                                ErrorCodes.OB_TENANT_SYS_PRIMARY_ZONE_MULTIPLE);
                // Every exception becomes a cause, including lookup errors that carry neither
                // expected code.
                PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes);
                failedCauses.add(failedCause);
            }
        }
        // Causes from all failing clusters are returned together, one for each failing cluster.
        if (!failedCauses.isEmpty()) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
        }
        log.info("Sys zone priority check passed, clusterId: {}", clusterId);
        return PreCheckExecuteResult.passedResult();
    }

}
