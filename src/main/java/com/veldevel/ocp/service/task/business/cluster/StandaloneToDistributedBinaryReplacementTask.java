/*
 * Replaces the standalone observer packages on one host with the distributed package and switches
 * the cluster's recorded mode. The run step uninstalls both standalone RPMs and installs the RPM
 * named for the first zone in the MIX_RPM_NAMES map. It then deletes the cluster's license rows,
 * sets mode DISTRIBUTED_SHARED_NOTHING and points the host's OB_CLUSTER service at the new package
 * id. Rollback uninstalls the distributed package and reinstalls standalone packages matching the
 * running observer version. It then restarts the observer through the stop and start helpers
 * inherited from ObServerTaskHandler and sets mode STANDALONE.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObLicenseRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.service.task.business.server.ObServerTaskHandler;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class StandaloneToDistributedBinaryReplacementTask extends ObServerTaskHandler implements Subtask {
    /**
     * Uninstalled in run and reinstalled in rollback, and PACKAGE_NAME is the package rollback
     * removes.
     */
    private final String STANDALONE_PACKAGE_NAME = "oceanbase-standalone";
    private final String STANDALONE_LIBS_PACKAGE_NAME = "oceanbase-standalone-libs";
    private final String PACKAGE_NAME = "oceanbase";

    /**
     * Attempt counts passed with waitPeriod to the inherited stop and start helpers during
     * rollback, and only waitPeriod can be changed, from within the package.
     */
    @Getter
    private int waitStopTimes = 10;
    @Getter
    private int waitStartTimes = 30;
    @Getter
    @Setter(AccessLevel.PACKAGE)
    private int waitPeriod = 20;
    protected AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Standalone to Distributed Cluster Binary Replacement";
    }

    @Override
    public int getDefaultTimeout() {
        // 1 hour
        return 60 * 60;
    }

    @Override
    public void cancel() {
        // can not cancel
    }

    @Override
    public Context run(Context ctx) {
        // Both ids are required, and Validate.notNull throws NullPointerException when either is
        // missing, before anything on the host is touched.
        Long hostId = ContextUtils.getContextLongValue(ctx, ContextKey.DISTRIBUTED_CLUSTER_HOST_ID);
        Validate.notNull(hostId, "distributed cluster host id is null");
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        Validate.notNull(clusterId, "clusterId is null");

        // uninstall standalone packages
        HostOperationService hostOperationService = Beans.hostOperationService();
        // Both standalone packages are removed before the distributed package is installed into
        // the cluster's install path.
        hostOperationService.uninstallRpm(hostId, STANDALONE_PACKAGE_NAME, null);
        hostOperationService.uninstallRpm(hostId, STANDALONE_LIBS_PACKAGE_NAME, null);

        // install package
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        // Only the first zone's name selects the file name from the MIX_RPM_NAMES map.
        String rpmNameForZone = getRpmNameForZone(ctx, clusterEntity.getZones().get(0).getName());
        SoftwarePackageService softwarePackageService = Beans.softwarePackageService();
        Optional<SoftwarePackageMeta> packageMeta = softwarePackageService.getPackageByFileName(rpmNameForZone);
        // If no package meta exists for that file name the task fails here, after the standalone
        // packages have already been uninstalled.
        ExceptionUtils.require(packageMeta.isPresent(), ErrorCodes.FILE_META_NOT_FOUND, PACKAGE_NAME, rpmNameForZone);
        SoftwarePackageMeta softwarePackageMeta = packageMeta.get();
        ClusterAttributes clusterAttributes = ClusterAttributes.from(clusterEntity.getAttributesJson());
        hostOperationService.downloadAndInstallRpm(hostId, softwarePackageMeta, clusterAttributes.getInstallPath());

        ObLicenseRepository obLicenseRepository = Beans.obLicenseRepository();
        // License rows are removed before the cluster's mode is switched.
        obLicenseRepository.deleteObLicenseInfoEntitiesByClusterId(clusterId);
        clusterDaoManager.updateClusterMode(clusterId, ClusterMode.DISTRIBUTED_SHARED_NOTHING);

        // Keeps the host service record pointing at the package just installed.
        updateHostServiceSoftwarePackageId(hostId, softwarePackageMeta);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        Long hostId = ContextUtils.getContextLongValue(ctx, ContextKey.DISTRIBUTED_CLUSTER_HOST_ID);
        Validate.notNull(hostId, "distributed cluster host id is null");
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        Validate.notNull(clusterId, "clusterId is null");

        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);

        HostOperationService hostOperationService = Beans.hostOperationService();
        // Order matters: remove the distributed package, reinstall the standalone ones, then
        // restart so the process runs the standalone binaries, and only then record STANDALONE
        // mode.
        hostOperationService.uninstallRpm(hostId, PACKAGE_NAME, null);
        revertToStandalone(ctx, clusterEntity, hostOperationService, hostId);

        // An extra library path from the context is handed to the observer start.
        String additionalLibPath = ContextUtils.getContextValue(ctx, ContextKey.LD_LIBRARY_PATH_VALUE);
        restartObServerProcess(hostId, clusterEntity, clusterDaoManager, clusterId, additionalLibPath);

        clusterDaoManager.updateClusterMode(clusterId, ClusterMode.STANDALONE);
        return ctx;
    }

    /**
     * Both standalone packages are looked up before either is installed, so a missing one fails
     * the rollback before any install. The version is taken from the running observer, the OS from
     * the context or else the RpmUtils default, and the architecture from the first zone. The host
     * service record gets the standalone package id, not the libs package id.
     */
    private void revertToStandalone(Context ctx, ObClusterEntity clusterEntity,
                                    HostOperationService hostOperationService, Long hostId) {
        ObZoneEntity obZoneEntity = clusterEntity.getZones().get(0);
        ObVersion obVersion = ClusterOperationUtils.getFullVersionFromObServer(clusterEntity);
        String packageOperatingSystem = ContextUtils.getContextValue(ctx, ContextKey.OPERATING_SYSTEM);

        RpmPackageInfo standalonePkgInfo =
                getRpmPackageInfo(obVersion, packageOperatingSystem, obZoneEntity.getArchitecture(),
                        STANDALONE_PACKAGE_NAME, FileType.OB_SERVER_INSTALL_PACKAGE);
        RpmPackageInfo standaloneLibsPkgInfo =
                getRpmPackageInfo(obVersion, packageOperatingSystem, obZoneEntity.getArchitecture(),
                        STANDALONE_LIBS_PACKAGE_NAME, FileType.OB_STANDALONE_LIBS_PACKAGE);

        SoftwarePackageMeta standalonePkgMeta = getPackageMeta(standalonePkgInfo, STANDALONE_PACKAGE_NAME);
        SoftwarePackageMeta standaloneLibsPkgMeta = getPackageMeta(standaloneLibsPkgInfo, STANDALONE_LIBS_PACKAGE_NAME);

        ClusterAttributes clusterAttributes = ClusterAttributes.from(clusterEntity.getAttributesJson());
        hostOperationService.downloadAndInstallRpm(hostId, standalonePkgMeta, clusterAttributes.getInstallPath());
        hostOperationService.downloadAndInstallRpm(hostId, standaloneLibsPkgMeta, clusterAttributes.getInstallPath());
        updateHostServiceSoftwarePackageId(hostId, standalonePkgMeta);
    }

    /**
     * Updates the row matching both the host id and the OB_CLUSTER service type.
     */
    private static void updateHostServiceSoftwarePackageId(Long hostId, SoftwarePackageMeta standalonePkgMeta) {
        HostServiceRepository hostServiceRepository = BeanUtils.getBean(HostServiceRepository.class);
        hostServiceRepository.updateSoftwarePackageIdByHostIdAndType(hostId, HostServiceType.OB_CLUSTER,
                standalonePkgMeta.getId());
    }

    private RpmPackageInfo getRpmPackageInfo(ObVersion obVersion,
                                             String packageOperatingSystem,
                                             String architecture,
                                             String pkgName,
                                             FileType fileType) {
        return RpmPackageInfo.builder()
                .name(pkgName)
                .version(obVersion.getShortVersion())
                .buildNumber(String.valueOf(obVersion.getBuildNumber()))
                .operatingSystem(StringUtils.isNotEmpty(packageOperatingSystem)
                        ? packageOperatingSystem
                        : RpmUtils.getDefaultOs())
                .architecture(architecture)
                .type(fileType)
                .build();
    }

    /**
     * The context value is JSON mapping zone name to RPM file name, and a zone absent from the map
     * yields null.
     */
    private static String getRpmNameForZone(Context ctx, String zoneName) {
        String rpmNamesJson = ContextUtils.getContextValue(ctx, ContextKey.MIX_RPM_NAMES);
        Map<String, String> zone2RpmNames = MapUtils.toMap(rpmNamesJson, String.class, String.class);
        // The assert is checked only when the JVM runs with assertions enabled.
        assert zone2RpmNames != null;
        return zone2RpmNames.get(zoneName);
    }

    /**
     * Each result is passed to ExceptionUtils.unExpected with its own error code, and the stop
     * runs before the start. The process is started for the cluster's first server entry in normal
     * mode.
     */
    private void restartObServerProcess(Long hostId, ObClusterEntity clusterEntity,
                                        ClusterDaoManager clusterDaoManager, Long clusterId,
                                        String additionalLibPath) {
        log.info("begin to stop observer process");
        boolean stopped = stopObServerProcess(hostId, waitStopTimes, waitPeriod);
        ExceptionUtils.unExpected(stopped, ErrorCodes.OB_SERVER_NOT_QUIT, hostId);
        log.info("stop observer process success");

        log.info("begin to start observer process");
        ObServerEntity serverEntity = clusterDaoManager.findObServerEntity(clusterId, clusterEntity.getServers().get(0).getId());
        boolean started = startObServerProcess(hostId, serverEntity, ObServerStartupMode.NORMAL,
                waitStartTimes, waitPeriod, additionalLibPath);
        ExceptionUtils.unExpected(started, ErrorCodes.OB_SERVER_START_FAILED, hostId);
        log.info("start observer process success");
    }

    /**
     * Fails with FILE_META_NOT_FOUND, naming the package and its expected file name, when the
     * package service has no match.
     */
    private SoftwarePackageMeta getPackageMeta(RpmPackageInfo rpmPackageInfo, String packageName) {
        SoftwarePackageService softwarePackageService = Beans.softwarePackageService();
        Optional<SoftwarePackageMeta> packageMeta =
                softwarePackageService.findPackageForStandaloneToDistributedTransition(rpmPackageInfo);
        ExceptionUtils.require(packageMeta.isPresent(), ErrorCodes.FILE_META_NOT_FOUND,
                packageName, rpmPackageInfo.getFileName());
        return packageMeta.get();
    }
}
