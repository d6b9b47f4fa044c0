/*
 * Fills in the package operating system for obproxy clusters that lack one. All clusters are
 * listed, then filtered to those whose minimum version passes the version check and whose package
 * OS is still null. Each remaining cluster gets its own detection job on the obproxy ops executor,
 * and the caller blocks until every job ends. A detected value is stored only when non-empty, so
 * clusters left null are picked up again on a later run.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionContext;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionTypeEnum;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Slf4j
public class SyncObProxyPackageOsTask {

    public void run() {

        List<ObproxyClusterEntity> obproxyClusterEntities = Beans.obproxyDaoManager().listAllObProxyClusters();
        // A null cluster list is treated as empty. The run then ends at the emptiness check below.
        List<ObproxyClusterEntity> updateClusters = Optional.ofNullable(obproxyClusterEntities)
                .orElse(Collections.emptyList())
                .stream()
                .filter(obproxyClusterEntity -> isVersionSupported(obproxyClusterEntity.getMinVersion()))
                .filter(obproxyClusterEntity -> obproxyClusterEntity.getPackageOperatingSystem() == null)
                .toList();
        // Returning early skips the executor and the join when there is nothing to do.
        if (updateClusters.isEmpty()) {
            log.info("No obproxy clusters need to sync package operating system");
            return;
        }
        log.info("Start to sync package operating system to obproxy clusters: {}", updateClusters.stream()
                .map(ObproxyClusterEntity::getId).toList());

        ThreadPoolTaskExecutor executor = Beans.obproxyOpsExecutor();

        List<CompletableFuture<Void>> futures = updateClusters.stream()
                .map(proxyCluster -> CompletableFuture.runAsync(() -> {
                    // Each job catches its own exceptions, so one failing cluster neither stops
                    // the others nor makes the join below throw.
                    try {
                        updateProxyClusterPackageOs(proxyCluster);
                    } catch (Exception e) {
                        log.error("Failed to sync package operating system to obproxy cluster: {}", proxyCluster.getId(),
                                e);
                    }
                }, executor)).toList();
        // The calling thread blocks here until every per-cluster job has finished.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        log.info("Finish to sync package operating system to obproxy clusters");
    }

    private void updateProxyClusterPackageOs(ObproxyClusterEntity proxyCluster) {
        PackageOsDetectionContext context = new PackageOsDetectionContext();
        context.setClusterId(proxyCluster.getId());
        context.setTypeEnum(PackageOsDetectionTypeEnum.OBPROXY);
        String packageOperatingSystem = Beans.operatingSystemDetectionService().detectOsVersion(context);
        // A null or empty detection result leaves the column null, so the cluster stays eligible
        // for the next run.
        if (StringUtils.isNotEmpty(packageOperatingSystem)) {
            Beans.obproxyDaoManager().updateClusterPackageOs(proxyCluster.getId(), packageOperatingSystem);
        } else {
            log.warn("Failed to detect package operating system for obproxy cluster: {}", proxyCluster.getId());
        }
    }

    private boolean isVersionSupported(String version) {
        // The threshold is "4.3.5". Whether a version equal to it counts as supported is decided
        // by ObSdkUtils.versionAfter.
        return ObSdkUtils.versionAfter(version, "4.3.5");
    }

}
