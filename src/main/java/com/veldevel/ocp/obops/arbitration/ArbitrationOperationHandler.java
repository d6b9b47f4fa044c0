/*
 * Carries out host-level steps on one arbitration service: installing a package, stopping and
 * uninstalling it, and finding tenants with degraded log streams. Each method first loads the
 * service row through ArbitrationDaoManager.nullSafeGet, so an unknown id fails with
 * NotFoundException before any host or cluster is contacted. Host work goes through
 * HostOperationService keyed by the host id of the service row. The tenant check asks each cluster
 * bound to the service through an operator from UserObOperatorFactory.
 */
package com.veldevel.ocp.obops.arbitration;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs operations on arbitration services.
 */
@Slf4j
@Component
public class ArbitrationOperationHandler {

    /**
     * Installed arbitration packages are found by this part of their name.
     */
    private static final String ARBITRATION_PACKAGE_NAME = "arbitration";

    /**
     * The arbitration service runs the observer binary.
     */
    private static final String PROCESS_NAME = "observer";

    @Autowired
    private ArbitrationDaoManager arbitrationDaoManager;

    @Autowired
    private HostOperationService hostOperationService;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    /**
     * Installs the package file of this name from the metadb under the service's install path.
     */
    public void installArbitrationRpm(Long arbitrationId, String rpmName) {
        // The service row and the package metadata are both fetched before anything is sent to the
        // host, and nullSafeGet throws NotFoundException for an unknown id.
        ArbitrationServiceEntity entity = arbitrationDaoManager.nullSafeGet(arbitrationId);
        SoftwarePackageMeta packageMeta = softwarePackageService.nullSafeGetPackageByName(rpmName);
        log.info("Install {} for arbitration service {} on host {}", rpmName, arbitrationId,
                entity.getHost().getId());
        hostOperationService.downloadAndInstallRpm(entity.getHost().getId(), packageMeta, entity.getInstallPath(),
                true);
    }

    /**
     * Stops the service's process and removes the arbitration package from its host.
     */
    public void uninstallArbitrationService(Long arbitrationId) {
        ArbitrationServiceEntity entity = arbitrationDaoManager.nullSafeGet(arbitrationId);
        Long hostId = entity.getHost().getId();
        log.info("Uninstall arbitration service {} from host {}", arbitrationId, hostId);
        // The process is matched by binary name together with this service's svr port, so another
        // observer on the same host on a different port is not stopped; the check skips the force
        // stop when nothing runs.
        if (hostOperationService.processExists(hostId, PROCESS_NAME, entity.getSvrPort())) {
            hostOperationService.forceStopProcess(hostId, PROCESS_NAME, entity.getSvrPort());
        }
        // Removal runs only after the stop step, and it is keyed by the name fragment rather than
        // the exact installed file name.
        hostOperationService.uninstallRpm(hostId, ARBITRATION_PACKAGE_NAME, null);
    }

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    /**
     * Tenants, of the clusters that use this arbitration service, that have a degraded log
     * stream.
     */
    @Transactional(readOnly = true)
    public List<ObTenantEntity> listDegradedTenants(Long arbitrationId) {
        // Results are gathered across every cluster bound to this service; a cluster with no
        // degraded tenants adds nothing, and an empty list means none were found.
        List<ObTenantEntity> degraded = new ArrayList<>();
        for (ObClusterEntity cluster : arbitrationDaoManager.nullSafeGet(arbitrationId).getClusters()) {
            // Degraded names are kept in a set for quick lookups, and matching stays within one
            // cluster, so a tenant of the same name in another cluster is not picked up; the
            // read-only transaction spans the loop that reads getClusters and getTenants.
            Set<String> names = new HashSet<>(
                    userObOperatorFactory.createObOperator(cluster.getId()).arbitration().listDegradedTenantNames());
            cluster.getTenants().stream().filter(t -> names.contains(t.getName())).forEach(degraded::add);
        }
        return degraded;
    }
}
