/*
 * Installs the JVM environment dependency packages for an OB cluster node on one host and wires
 * them into the server and JDK library directories. run resolves the java-extensions package that
 * matches the OB version and prepares directories under the install path's jni_packages folder. It
 * then installs the HDFS SDK, java-extensions and plugin packages, updates the JNI package
 * symlink, and sends one agent request to link and copy libraries. Each package is either forced
 * by a context flag or installed only when its expected path is missing. Every installed package
 * name is added to the JVM_ENV_INSTALLED_PACKAGES context list, which rollback reads to uninstall
 * exactly those packages.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.ob.PrepareJvmDepsLibDirectoriesRequest;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.helper.JvmEnvServiceUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.service.task.business.cluster.helper.JvmEnvServiceTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class InstallObJvmLibsTask implements Subtask {

    /**
     * Suffix appended to the cluster install path: an install path of /opt/ob gives
     * /opt/ob/jni_packages, the root that packages are installed under.
     * prepareJvmDepsLibDirectories builds the same folder from its own literal, so both must
     * change together.
     */
    private static final String JNI_PACKAGES_PATH = "/jni_packages";

    @Override
    public String getName() {
        return "Install JVM env environment service packages";
    }

    @Override
    public int getDefaultTimeout() {
        // Same default timeout value as InstallObRpmTask and InstallPreCheckTask; IoBenchTask uses
        // 1800.
        return 3600;
    }

    @Override
    public Context run(Context context) {
        // Preparation
        long hostId = ContextUtils.getHostId(context);
        log.info("Start installing external table packages on host: {}", hostId);

        SoftwarePackageService softwarePackageService = Beans.softwarePackageService();
        HostOperationService hostOperationService = Beans.hostOperationService();
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();

        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // Validate.notBlank below throws NullPointerException for a null value and
        // IllegalArgumentException for an empty or whitespace-only one, so the task fails before
        // touching the host's packages.
        String installPath = ClusterAttributesHelper.getClusterAttributesFromContext(context).getInstallPath();
        String obVersion = ContextUtils.getContextValue(context, ContextKey.OB_VERSION);
        Validate.notBlank(installPath, "install path is blank");
        Validate.notBlank(obVersion, "OB version is blank");

        // The OB version maps to a required jar version, and a matching java-extensions package is
        // looked up; with no match the task fails with the not-found error carrying that jar
        // version. From here on the package's own version, not the required jar version, names the
        // versioned directory and the symlink.
        String requiredJarVersion = JvmEnvServiceUtils.getRequiredJarVersion(obVersion);
        SoftwarePackageMeta javaExtensionPackage = JvmEnvServiceUtils.findMatchingJavaExtensionsPackage(
                requiredJarVersion)
                .orElseThrow(() -> ExceptionUtils.newException(
                        ErrorCodes.OB_CLUSTER_JVM_ENV_JAVA_EXTENSIONS_PACKAGE_NOT_FOUND, requiredJarVersion));
        String jniPackageVersion = javaExtensionPackage.getVersion();

        // For install path /opt/ob this is /opt/ob/jni_packages; the install steps below use it as
        // their base path.
        String jniPackagesPath = installPath + JNI_PACKAGES_PATH;
        JvmEnvServiceTaskHelper.depsLibPrepareDirectories(agentExecutor, jniPackageVersion, installPath,
                jniPackagesPath);

        // Runs after directory preparation and before the symlink update; each package actually
        // installed is recorded in the context so rollback can remove it.
        installExternalTablePackages(softwarePackageService, hostOperationService, hostId, jniPackagesPath,
                javaExtensionPackage, context);

        JvmEnvServiceTaskHelper.createOrUpdateJniPackageSymlink(agentExecutor, hostId, installPath, jniPackageVersion);

        // Cluster attributes are read from the context a second time here, with the same helper
        // used for the install path.
        ClusterAttributes clusterAttributes = ClusterAttributesHelper.getClusterAttributesFromContext(context);
        String operatingSystemUser = clusterAttributes.getOperatingSystemUser();
        // JAVA_HOME_PATH is checked only after the packages are installed, so a blank value fails
        // the task with packages already on the host and their names already recorded for
        // rollback.
        String javaHomePath = ContextUtils.getContextValue(context, ContextKey.JAVA_HOME_PATH);
        Validate.notBlank(javaHomePath, "java home path is blank");
        prepareJvmDepsLibDirectories(agentExecutor, hostId, javaHomePath, installPath,
                operatingSystemUser);
        log.info("Successfully prepared JVM environment dependency service environment on host: {}", hostId);

        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Preparation
        long hostId = ContextUtils.getHostId(context);
        log.info("Start rolling back external table packages on host: {}", hostId);

        // Every exception is logged and swallowed, so the rollback itself never fails. One failing
        // uninstall does not stop the remaining uninstalls in the loop.
        try {
            HostOperationService hostOperationService = Beans.hostOperationService();

            // Filled only by recordInstalledPackage during run, so packages that were already
            // present and skipped are left installed. A null or empty list goes to the skip
            // branch.
            List<String> installedPackages = context.getList(ContextKey.JVM_ENV_INSTALLED_PACKAGES);
            if (CollectionUtils.isNotEmpty(installedPackages)) {
                log.info("Rolling back packages installed in this task: {}", installedPackages);
                // Uninstalls in the order they were recorded: HDFS SDK, java extensions, then the
                // plugin. The inner catch lets the loop continue past a failed uninstall.
                for (String packageName : installedPackages) {
                    try {
                        JvmEnvServiceTaskHelper.uninstallRpmPackage(hostOperationService, hostId, packageName);
                    } catch (Exception e) {
                        log.error("Failed to uninstall package '{}' on host: {}", packageName, hostId, e);
                    }
                }
            } else {
                log.info("No packages were installed in this task, skipping rollback");
            }

            log.info("Successfully rolled back external table packages on host: {}", hostId);
        } catch (Exception e) {
            log.error("Failed to rollback external table packages on host: {}", hostId, e);
        }

        return context;
    }

    @Override
    public void cancel() {
        // do nothing when cancel
    }

    /**
     * Steps run in a fixed order: HDFS SDK, java extensions, then the MySQL plugin. An exception
     * from one step propagates and the later steps do not run.
     */
    private void installExternalTablePackages(SoftwarePackageService softwarePackageService,
            HostOperationService hostOperationService, long hostId,
            String jniPackagesPath, SoftwarePackageMeta javaExtensionPackage, Context context) {

        installHdfsSdkPackage(softwarePackageService, hostOperationService, hostId, jniPackagesPath, context);

        // Used to build the versioned path /jni_packages/v<version> checked by the java-extensions
        // step; the plugin step receives the same value through a second getVersion call.
        String jniPackageVersion = javaExtensionPackage.getVersion();

        installJavaExtensionsPackage(hostOperationService, hostId, jniPackagesPath, javaExtensionPackage,
                jniPackageVersion, context);

        installOrUninstallMysqlPluginPackage(softwarePackageService, hostOperationService, hostId, jniPackagesPath,
                javaExtensionPackage.getVersion(), context);
    }

    /**
     * When INSTALL_HDFS_SDK is true the package is uninstalled and reinstalled whatever its state.
     * Otherwise it is installed only when <jniPackagesPath>/lib is absent: for
     * /opt/ob/jni_packages the check is /opt/ob/jni_packages/lib. It installs into jniPackagesPath
     * itself, not into a versioned folder.
     */
    private void installHdfsSdkPackage(SoftwarePackageService softwarePackageService,
            HostOperationService hostOperationService, long hostId, String jniPackagesPath, Context context) {
        String packageName = "devdeps-hdfs-sdk";
        // 1. first, check whether we need to install this package
        boolean needInstallHdfsSdk = ContextUtils.getContextBooleanValue(context,
                ContextKey.INSTALL_HDFS_SDK);
        if (needInstallHdfsSdk) {
            installPackageWithUninstall(softwarePackageService, hostOperationService, hostId, jniPackagesPath,
                    packageName);
            recordInstalledPackage(context, packageName);
            return;
        }

        // 2. then, check whether it is already installed
        String hdfsSdkLibPath = jniPackagesPath + "/lib";
        // isFileOrDirectoryExists returns false when the check itself throws, so a failed check
        // leads to an install rather than a skip.
        if (isFileOrDirectoryExists(hostOperationService, hostId, hdfsSdkLibPath)) {
            log.info("HDFS SDK lib directory {} exists on host {}, skipping installation", hdfsSdkLibPath, hostId);
        } else {
            // 3. finally, install it
            log.info("HDFS SDK lib directory {} not found on host {}, installing...", hdfsSdkLibPath, hostId);
            installPackageWithUninstall(softwarePackageService, hostOperationService, hostId, jniPackagesPath,
                    packageName);
            recordInstalledPackage(context, packageName);
        }
    }

    /**
     * install java extensions package on host
     *
     * @param hostOperationService hostOperationService
     * @param hostId hostId
     * @param jniPackagesPath jniPackagesPath
     * @param javaExtensionPackage javaExtensionPackage
     * @param jniPackageVersion jniPackageVersion
     * @param context context
     */
    private void installJavaExtensionsPackage(HostOperationService hostOperationService, long hostId,
            String jniPackagesPath, SoftwarePackageMeta javaExtensionPackage, String jniPackageVersion,
            Context context) {
        String packageName = "devdeps-java-extensions";
        // 1. first, check whether we need to install this package
        boolean needInstallJavaExtensions = ContextUtils.getContextBooleanValue(context,
                ContextKey.INSTALL_JAVA_EXTENSIONS);
        // Forced path: uninstall runs before install. Unlike the other two packages, this one is
        // installed from the package metadata resolved in run rather than the latest package
        // fetched by name.
        if (needInstallJavaExtensions) {
            JvmEnvServiceTaskHelper.uninstallRpmPackage(hostOperationService, hostId, packageName);
            JvmEnvServiceTaskHelper.installJavaExtensionsPackage(javaExtensionPackage, hostOperationService,
                    jniPackagesPath, hostId);
            recordInstalledPackage(context, packageName);
            return;
        }

        // 2. then, check whether it is already installed
        String javaExtensionsPath = jniPackagesPath + "/v" + jniPackageVersion;
        // For version 1.0 and base /opt/ob/jni_packages, the probed directory is
        // /opt/ob/jni_packages/v1.0. If it exists, nothing is installed or recorded.
        if (isFileOrDirectoryExists(hostOperationService, hostId, javaExtensionsPath)) {
            log.info("Java Extensions directory {} exists on host {}, skipping installation",
                    javaExtensionsPath, hostId);
        } else {
            // 3. finally, install it
            log.info("Java Extensions directory {} not found on host {}, installing...",
                    javaExtensionsPath, hostId);
            JvmEnvServiceTaskHelper.uninstallRpmPackage(hostOperationService, hostId, packageName);
            JvmEnvServiceTaskHelper.installJavaExtensionsPackage(javaExtensionPackage, hostOperationService,
                    jniPackagesPath, hostId);
            recordInstalledPackage(context, packageName);
        }
    }

    /**
     * install or uninstall mysql plugin package on host
     *
     * @param softwarePackageService softwarePackageService
     * @param hostOperationService hostOperationService
     * @param hostId hostId
     * @param jniPackagesPath jniPackagesPath
     * @param jniPackageVersion jniPackageVersion
     * @param context context
     */
    private void installOrUninstallMysqlPluginPackage(SoftwarePackageService softwarePackageService,
            HostOperationService hostOperationService, long hostId, String jniPackagesPath,
            String jniPackageVersion, Context context) {
        String packageName = "devdeps-java-plugin-extensions";
        // The plugin installs into the versioned folder, the same directory the java-extensions
        // step checks, rather than the jni_packages root.
        String mysqlPluginInstallPath = jniPackagesPath + "/v" + jniPackageVersion;
        // 1. first, check whether we need to install or uninstall this package
        boolean needInstallMysqlPlugin = ContextUtils.getContextBooleanValue(context,
                ContextKey.INSTALL_MYSQL_PLUGIN);
        boolean needUninstallMysqlPlugin = ContextUtils.getContextBooleanValue(context,
                ContextKey.UNINSTALL_MYSQL_PLUGIN);
        // The uninstall flag is checked first and wins: if both flags are true, only the uninstall
        // happens. An uninstalled package is not recorded, so rollback never reinstalls it.
        if (needUninstallMysqlPlugin) {
            log.info("MySQL Plugin was deselected, uninstalling {} package on host {}", packageName, hostId);
            JvmEnvServiceTaskHelper.uninstallRpmPackage(hostOperationService, hostId, packageName);
            return;
        }

        if (needInstallMysqlPlugin) {
            installPackageWithUninstall(softwarePackageService, hostOperationService, hostId,
                    mysqlPluginInstallPath, packageName);
            recordInstalledPackage(context, packageName);
            return;
        }

        // 2. then, check whether it is already installed
        List<JvmEnvServiceType> jvmEnvServices = JvmEnvServiceTaskHelper.getJvmEnvServicesFromContext(context);
        // Without a forcing flag, installation also needs MYSQL_PLUGIN among the JVM environment
        // services selected in the context.
        boolean hasMysqlPlugin = jvmEnvServices.stream()
                .anyMatch(serviceType -> serviceType == JvmEnvServiceType.MYSQL_PLUGIN);
        String mysqlPluginJarPath = jniPackagesPath + "/v" + jniPackageVersion
                                    + "/oceanbase-mysql-external-with-dependencies.jar";
        boolean fileOrDirectoryExists = isFileOrDirectoryExists(hostOperationService, hostId, mysqlPluginJarPath);
        // Installs only when the jar is missing and the plugin is selected. Every other
        // combination goes to the skip branch, including a missing jar when the plugin is not
        // selected.
        if (!fileOrDirectoryExists && hasMysqlPlugin) {
            // 3. finally, install it
            log.info("MySQL Plugin jar {} not found on host {}, installing...", mysqlPluginJarPath, hostId);
            installPackageWithUninstall(softwarePackageService, hostOperationService, hostId,
                    mysqlPluginInstallPath, packageName);
            recordInstalledPackage(context, packageName);
        } else {
            log.info("MySQL Plugin jar {} exists on host {}, skipping installation", mysqlPluginJarPath,
                    hostId);
        }
    }

    // ==================== Common Helper Methods ====================

    /**
     * Record installed package name in context for rollback
     *
     * @param context the context
     * @param packageName the package name
     */
    private void recordInstalledPackage(Context context, String packageName) {
        // Reads the current list, starts a new one when absent, and writes it back only when the
        // name is new. A package recorded twice, for example on a retried run with the same
        // context, is therefore uninstalled once on rollback.
        List<String> installedPackages = context.getList(ContextKey.JVM_ENV_INSTALLED_PACKAGES);
        if (installedPackages == null) {
            installedPackages = new ArrayList<>();
        }
        if (!installedPackages.contains(packageName)) {
            installedPackages.add(packageName);
            context.putList(ContextKey.JVM_ENV_INSTALLED_PACKAGES, installedPackages);
        }
    }

    /**
     * Check if a file or directory exists on remote host
     *
     * @param hostOperationService the host operation service
     * @param hostId the host id
     * @param path the file or directory path
     * @return true if exists, false otherwise
     */
    private boolean isFileOrDirectoryExists(HostOperationService hostOperationService, long hostId,
            String path) {
        // Any exception is logged with its message only and reported as false. Callers then treat
        // the path as missing and install.
        try {
            boolean exists = hostOperationService.getFileExists(hostId, path);
            log.info("Checking if path {} exists on host {}: {}", path, hostId, exists);
            return exists;
        } catch (Exception e) {
            log.error("Failed to check if path {} exists on host {}, message: {}", path, hostId,
                    e.getMessage());
            return false;
        }
    }

    /**
     * Uninstall is always called before install. The install fetches the latest package by name,
     * so a reinstall can change the installed version.
     */
    private void installPackageWithUninstall(SoftwarePackageService softwarePackageService,
            HostOperationService hostOperationService, long hostId, String libsPath, String packageName) {
        JvmEnvServiceTaskHelper.uninstallRpmPackage(hostOperationService, hostId, packageName);
        installDepsPackage(softwarePackageService, hostOperationService, hostId, libsPath, packageName);
    }

    private void installDepsPackage(SoftwarePackageService softwarePackageService,
            HostOperationService hostOperationService, long hostId, String libsPath, String packageName) {
        log.info("Installing package '{}' on host: {}", packageName, hostId);
        try {
            // Exceptions are logged with the host and the stack trace, then rethrown, so the
            // calling step and the whole run fail.
            SoftwarePackageMeta softwarePackageMeta = softwarePackageService.validateAndGetLatestPackage(packageName);
            hostOperationService.downloadAndInstallRpm(hostId, softwarePackageMeta, libsPath);
            log.info("Successfully installed package '{}': {}", packageName, softwarePackageMeta.getFileName());
        } catch (Exception e) {
            log.error("Failed to install package '{}' on host: {}", packageName, hostId, e);
            throw e;
        }
    }

    /**
     * Example with install path /opt/ob and Java home /usr/java: symlink source
     * /usr/java/lib/server and target /opt/ob/lib, copy source /opt/ob/jni_packages/lib and target
     * /usr/java/lib/server. The OS user is both run user and run group. All of these operations go
     * to the agent as one request.
     */
    private void prepareJvmDepsLibDirectories(AgentExecutor agentExecutor,
            long hostId, String javaHomePath, String installPath,
            String operatingSystemUser) {

        log.info("Preparing JVM deps lib directories on host: {}", hostId);

        // Construct paths
        String oceanbaseLibDir = installPath + "/lib";
        String jdkLibServerDir = javaHomePath + "/lib/server";
        // Equal to installPath + JNI_PACKAGES_PATH + "/lib", the same directory the HDFS SDK step
        // checks.
        String jniPackagesLibDir = installPath + "/jni_packages/lib";

        // Build request directly
        PrepareJvmDepsLibDirectoriesRequest request = PrepareJvmDepsLibDirectoriesRequest.builder()
                .installPath(installPath)
                .symlinkSourcePath(jdkLibServerDir)
                .symlinkTargetPath(oceanbaseLibDir)
                .runUser(operatingSystemUser)
                .runGroup(operatingSystemUser)
                .copySourcePath(jniPackagesLibDir)
                .copyTargetPath(jdkLibServerDir)
                .build();

        // Execute batch operation in one call
        agentExecutor.prepareJvmDepsLibDirectories(request);

        log.info("Successfully prepared JVM deps lib directories on host: {}", hostId);
    }

}
