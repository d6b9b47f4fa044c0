package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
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
 * Tenant primary zone priority check (versions in range [4.0.0.0, 4.1.0.0)): user tenant primary_zone
 * should not be random.
 */
@Slf4j
@Component
public class TenantPrimaryZonePriorityChecker implements PreCheckItem {

    /**
     * The only collaborator; the tenants come from the loaded cluster entity, so no separate
     * tenant lookup is made.
     */
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.TENANT_PRIMARY_ZONE_PRIORITY.getKey();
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
        log.info("start TenantPrimaryZonePriorityChecker");
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateClusterIdNotNull(clusterId);
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }
        // The tenant list and the version both come from this single entity, so both reflect the
        // metadb's stored state.
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        String obVersion = cluster.getObVersion();
        if (ObSdkUtils.versionAfter(obVersion, "4.0.0.0")
                && ObSdkUtils.versionBefore(obVersion, "4.1.0.0")) {
            List<PreCheckFailedCause> failedCauses = new ArrayList<>();
            for (ObTenantEntity tenant : cluster.getTenants()) {
                // The exclusion compares the exact name "sys", so any other spelling is validated
                // as a user tenant.
                if (!"sys".equals(tenant.getName())) {
                    try {
                        // The tenant name is passed so that a failure message can identify which
                        // tenant has the random zone.
                        ObConstraints.validateTenantPrimaryZoneNotRandom(tenant.getName(), tenant.getPrimaryZone());
                    } catch (Exception e) {
                        log.error("Tenant primary zone priority check failed for tenant: {}", tenant.getName(), e);
                        Set<ErrorCodes> expectedErrorCodes =
                                Sets.newHashSet(ErrorCodes.OB_CLUSTER_PRIMARY_ZONE_INVALID);
                        // Any exception from validation becomes a cause; only the
                        // invalid-primary-zone code is named as expected.
                        PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes);
                        failedCauses.add(failedCause);
                    }
                }
            }
            // With no user tenants, or none that are random, the list stays empty and the check
            // passes.
            if (!failedCauses.isEmpty()) {
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
            }
            log.info("Tenant primary zone priority check passed, clusterId: {}", clusterId);
            return PreCheckExecuteResult.passedResult();
        } else {
            // Both branches return passed, so a passed result alone does not show whether tenants
            // were examined.
            log.info("Cluster version is not in range [4.0.0.0, 4.1.0.0), skip tenant primary zone priority check");
            return PreCheckExecuteResult.passedResult();
        }
    }

}
