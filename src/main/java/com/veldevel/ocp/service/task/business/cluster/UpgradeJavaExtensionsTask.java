package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.model.ob.ObDepCompatConfigFile;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.ObDepCompatYamlParser;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.file.request.RemoveFilesRequest;
import com.veldevel.ocp.obops.cluster.ObDepCompatService;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.helper.JvmEnvServiceUtils;
import com.veldevel.ocp.service.task.business.cluster.helper.JvmEnvServiceTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.io.File;
import java.util.Collections;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Upgrade Java extensions package from deps_compat.yml java.jar field
 * This includes:
 * 1. Upgrade devdeps-java-extensions package
 * 2. Upgrade libs directory files
 */
@Slf4j
public class UpgradeJavaExtensionsTask implements Subtask {

    // Java extensions package parent directory
    private static final String JNI_PACKAGES_PATH = "/jni_packages";

    @Override
    public String getName() {
        return "Upgrade Java extensions package";
    }

    @Override
    public int getDefaultTimeout() {
        // 60 * 60 = 3600, the same unit every Subtask timeout uses.
        return 60 * 60;
    }

    @Override
    public Context run(Context context) {
        long hostId = ContextUtils.getHostId(context);
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        log.info("Start upgrading Java extensions package on host: {}, cluster: {}", hostId, clusterId);

        // Check if JVM environment dependencies service is enabled
        if (!isJvmDepsServiceEnabled(clusterId)) {
            // A cluster without a JVM env config row counts as disabled, and nothing on the host
            // is touched.
            log.info("JVM environment dependencies service is not enabled for cluster: {}, skip upgrade", clusterId);
            return context;
        }

        // Get current and target OB versions
        String currentVersion = ContextUtils.getContextValue(context, ContextKey.CLUSTER_VERSION);
        String targetVersion = ContextUtils.getContextValue(context, ContextKey.TARGET_VERSION);

        // Validate throws on a null or blank version before any host change. Rollback skips
        // instead of throwing in the same case.
        Validate.notBlank(currentVersion, "Current version is blank");
        Validate.notBlank(targetVersion, "Target version is blank");

        log.info("Checking Java extensions package version, current OB version: {}, target OB version: {}",
                currentVersion, targetVersion);

        // Either value may be null when deps_compat.yml is missing or has no java.jar. A read
        // failure throws.
        String currentJavaExtensionsVersion = getJavaExtensionsVersion(currentVersion);
        String targetJavaExtensionsVersion = getJavaExtensionsVersion(targetVersion);

        // Check if versions are different
        if (StringUtils.equals(currentJavaExtensionsVersion, targetJavaExtensionsVersion)) {
            // StringUtils.equals treats two nulls as equal, so the upgrade is skipped when neither
            // OB version lists java.jar. If only the current one is null, the upgrade still runs
            // and no old directory is deleted.
            log.info("Java extensions package version is the same ({}), no need to upgrade",
                    currentJavaExtensionsVersion);
            return context;
        }

        // Any exception from the upgrade steps below propagates and fails the subtask. Rollback
        // catches them instead.
        log.info("Java extensions package version changed from {} to {}, will upgrade",
                currentJavaExtensionsVersion, targetJavaExtensionsVersion);

        // Upgrade Java extensions package and update libs
        upgradeJavaExtensionsPackage(context, hostId, currentJavaExtensionsVersion, targetJavaExtensionsVersion);

        log.info("Successfully upgraded Java extensions package on host: {}", hostId);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        long hostId = ContextUtils.getHostId(context);
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        log.info("Start rolling back Java extensions package upgrade on host: {}, cluster: {}", hostId, clusterId);

        // Check if JVM environment dependencies service is enabled
        if (!isJvmDepsServiceEnabled(clusterId)) {
            log.info("JVM environment dependencies service is not enabled for cluster: {}, skip rollback", clusterId);
            return context;
        }

        // Get current and target versions
        String currentVersion = ContextUtils.getContextValue(context, ContextKey.CLUSTER_VERSION);
        String targetVersion = ContextUtils.getContextValue(context, ContextKey.TARGET_VERSION);

        // Blank versions are tolerated here rather than validated, so rollback still returns
        // normally when run failed before the versions were set.
        if (StringUtils.isBlank(currentVersion) || StringUtils.isBlank(targetVersion)) {
            log.warn("Current version or target version is blank, skip rollback");
            return context;
        }

        String currentJavaExtensionsVersion = getJavaExtensionsVersion(currentVersion);
        String targetJavaExtensionsVersion = getJavaExtensionsVersion(targetVersion);

        // Check if versions are different
        if (StringUtils.equals(currentJavaExtensionsVersion, targetJavaExtensionsVersion)) {
            log.info("Java extensions package version is the same ({}), no need to rollback",
                    currentJavaExtensionsVersion);
            return context;
        }

        log.info("Rolling back Java extensions package from {} to {}",
                targetJavaExtensionsVersion, currentJavaExtensionsVersion);

        // Host errors are logged and swallowed, so rollback always returns the context, even if
        // the package or symlink is left half restored.
        try {
            // Rollback Java extensions package and libs
            rollbackJavaExtensionsPackage(context, hostId, currentJavaExtensionsVersion);

            log.info("Successfully rolled back Java extensions package on host: {}", hostId);
        } catch (Exception e) {
            log.error("Failed to rollback Java extensions package on host: {}", hostId, e);
            // Don't fail rollback, just log the error
        }

        return context;
    }

    @Override
    public void cancel() {
    }

    /**
     * Check if JVM environment dependencies service is enabled for the cluster
     */
    private boolean isJvmDepsServiceEnabled(Long clusterId) {
        // Only the existence of a config row is tested. A lookup error is rethrown, so run and
        // rollback fail rather than skip.
        try {
            ObJvmEnvConfigRepository obJvmEnvConfigRepository = Beans.obJvmEnvConfigRepository();
            Optional<ObJvmEnvConfigEntity> jvmEnvConfigEntity = obJvmEnvConfigRepository.findByClusterId(clusterId);
            return jvmEnvConfigEntity.isPresent();
        } catch (Exception e) {
            log.warn("Failed to check JVM environment dependencies service status, cluster: {}", clusterId, e);
            // If we can't check, fail instead of assuming it's not enabled
            throw new IllegalStateException(
                    "Failed to check JVM environment dependencies service status, cluster: " + clusterId, e);
        }
    }

    /**
     * Get Java extensions version (java.jar) from deps_compat.yml based on OB version
     * @param obVersion OB version
     * @return java.jar version, null if not found
     */
    private String getJavaExtensionsVersion(String obVersion) {
        // Returns null for a missing file or a missing or blank java.jar. Any exception, including
        // a version string ObVersion rejects, is rethrown. Callers treat null as "no version".
        try {
            ObDepCompatService obDepCompatService = BeanUtils.getBean(ObDepCompatService.class);
            ObDepCompatYamlParser yamlParser = BeanUtils.getBean(ObDepCompatYamlParser.class);

            ObVersion version = new ObVersion(obVersion);
            Optional<File> depsCompatFileOpt = obDepCompatService.getObDepCompatFile(version);

            if (depsCompatFileOpt.isEmpty()) {
                log.warn("deps_compat.yml file not found for OB version: {}", obVersion);
                return null;
            }

            File depsCompatFile = depsCompatFileOpt.get();
            ObDepCompatConfigFile config = yamlParser.parseDepsCompatFile(depsCompatFile);

            if (config.getJava() == null || StringUtils.isBlank(config.getJava().getJar())) {
                log.warn("Java extensions version not found in deps_compat.yml for OB version: {}", obVersion);
                return null;
            }

            return config.getJava().getJar();
        } catch (Exception e) {
            log.error("Failed to get Java extensions version for OB version: {}", obVersion, e);
            throw new IllegalStateException(
                    "Failed to get Java extensions version for OB version: " + obVersion, e);
        }
    }

    /**
     * Upgrade Java extensions package and update libs directory
     */
    private void upgradeJavaExtensionsPackage(Context context, long hostId, String currentVersion, String targetVersion) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);

        // Get cluster attributes to find install path
        String installPath = ClusterAttributesHelper.getClusterAttributesFromContext(context).getInstallPath();
        // The install path and target package are both resolved before the old RPM is uninstalled.
        // If either fails, the old package stays in place.
        Validate.notBlank(installPath, "Install path is blank");

        // Find target Java extensions package
        SoftwarePackageMeta packageMeta = JvmEnvServiceUtils.findMatchingJavaExtensionsPackage(targetVersion)
                .orElseThrow(() -> ExceptionUtils.newException(
                        ErrorCodes.OB_CLUSTER_JVM_ENV_JAVA_EXTENSIONS_PACKAGE_NOT_FOUND,
                        targetVersion));

        log.info("Found target Java extensions package, version: {}", targetVersion);

        // Step 1: Prepare version directories under libs path
        String libsPath = installPath + JNI_PACKAGES_PATH;
        // libsPath is installPath plus "/jni_packages", e.g. "/opt/ob" gives
        // "/opt/ob/jni_packages".
        JvmEnvServiceTaskHelper.depsLibPrepareDirectories(agentExecutor, targetVersion, installPath, libsPath);

        // Step 2: Uninstall old devdeps-java-extensions package and install the new one to libs path
        JvmEnvServiceTaskHelper.uninstallRpmPackage(hostOperationService, hostId, "devdeps-java-extensions");
        // The old RPM is removed before the new one is installed. If the install throws, the host
        // has no devdeps-java-extensions package until rollback reinstalls the current version.
        JvmEnvServiceTaskHelper.installJavaExtensionsPackage(packageMeta, hostOperationService, libsPath, hostId);

        // Step 3: Update symlink and libs
        log.info("Updating symlink to point to new Java extensions package version: {}", targetVersion);
        // The symlink is switched only after the install call returns, so it is not pointed at a
        // version whose package failed to install.
        JvmEnvServiceTaskHelper.createOrUpdateJniPackageSymlink(agentExecutor, hostId, installPath, targetVersion);

        // Step 4: Delete old version directory
        if (StringUtils.isNotBlank(currentVersion) && !StringUtils.equals(currentVersion, targetVersion)) {
            // Deletion comes last, after the symlink has moved off the old version directory. A
            // blank current version means there is nothing to delete.
            deleteOldVersionDirectory(agentExecutor, installPath, currentVersion);
        }
    }

    /**
     * Rollback Java extensions package and libs directory
     * @param context Task context
     * @param hostId Host ID
     * @param currentVersion Current version to restore to
     */
    private void rollbackJavaExtensionsPackage(Context context, long hostId, String currentVersion) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);

        // Get cluster attributes to find install path
        String installPath = ClusterAttributesHelper.getClusterAttributesFromContext(context).getInstallPath();
        Validate.notBlank(installPath, "Install path is blank");

        // Find current Java extensions package for rollback
        Optional<SoftwarePackageMeta> packageMetaOpt = JvmEnvServiceUtils.findMatchingJavaExtensionsPackage(currentVersion);
        // If the current package is not in the repository, the new RPM is still removed. This
        // leaves no extensions package installed and the symlink unchanged.
        if (packageMetaOpt.isEmpty()) {
            log.warn("Current Java extensions package not found for version: {}, only uninstall new version", currentVersion);
            // Try to uninstall new version anyway
            JvmEnvServiceTaskHelper.uninstallRpmPackage(hostOperationService, hostId, "devdeps-java-extensions");
            return;
        }

        SoftwarePackageMeta packageMeta = packageMetaOpt.get();
        log.info("Found current Java extensions package for rollback, version: {}", currentVersion);

        // Step 1: Prepare version directories under libs path
        String libsPath = installPath + JNI_PACKAGES_PATH;
        // These steps mirror the upgrade with the versions swapped. The target version directory
        // is left on disk.
        JvmEnvServiceTaskHelper.depsLibPrepareDirectories(agentExecutor, currentVersion, installPath, libsPath);

        // Step 2: Uninstall new devdeps-java-extensions package and install the old one
        JvmEnvServiceTaskHelper.uninstallRpmPackage(hostOperationService, hostId, "devdeps-java-extensions");
        JvmEnvServiceTaskHelper.installJavaExtensionsPackage(packageMeta, hostOperationService, libsPath, hostId);

        // Step 3: Restore symlink to point to old version
        log.info("Restoring symlink to point to previous Java extensions package version: {}", currentVersion);
        JvmEnvServiceTaskHelper.createOrUpdateJniPackageSymlink(agentExecutor, hostId, installPath, currentVersion);
    }

    /**
     * Delete old version directory from jni_packages
     */
    private void deleteOldVersionDirectory(AgentExecutor agentExecutor, String installPath, String oldJniPackageVersion) {
        try {
            // Example: installPath "/opt/ob" and version "1.0.2" give
            // "/opt/ob/jni_packages/v1.0.2".
            String oldVersionPath = installPath + JNI_PACKAGES_PATH + "/v" + oldJniPackageVersion;
            log.info("Deleting old Java extensions package directory: {}", oldVersionPath);

            RemoveFilesRequest removeRequest = RemoveFilesRequest.builder()
                    .pathList(Collections.singletonList(oldVersionPath))
                    .build();
            agentExecutor.removeFiles(removeRequest);

            log.info("Successfully deleted old Java extensions package directory: {}", oldVersionPath);
        } catch (Exception e) {
            // The new package and symlink are already in place, so a leftover old directory only
            // logs a warning.
            log.warn("Failed to delete old Java extensions package directory (version: {}): {}",
                    oldJniPackageVersion, e.getMessage(), e);
            // Don't fail the upgrade if old version deletion fails
        }
    }
}
