/*
 * Static helpers for tasks that install or remove a JVM environment on cluster hosts. The agent
 * prepares dependency library directories and the jni_packages symlink, and the host service
 * installs or removes RPMs. Five cluster parameters set up the Java environment, and their prior
 * values pass through the task Context. saveOriginalParametersToContext stores readable values
 * under ORIGIN_* keys, and restoreOriginalParameters writes back whichever keys exist. Saving
 * therefore has to run before any parameter change, or there is nothing to restore.
 * resetExternalTableParameters clears the values instead, and getJvmEnvServicesFromContext decodes
 * the requested services.
 */
package com.veldevel.ocp.service.task.business.cluster.helper;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.ob.MakeDepsLibDirRequest;
import com.veldevel.ocp.executor.model.ob.MakeJniPackageSymlinkRequest;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

/**
 * Helper class for JVM environment service tasks.
 */
@Slf4j
public class JvmEnvServiceTaskHelper {

    // Package names
    public static final String PACKAGE_HDFS_SDK = "devdeps-hdfs-sdk";
    /**
     * These package-name constants are the names callers pass to the install and uninstall helpers
     * below.
     */
    public static final String PACKAGE_JAVA_EXTENSIONS = "devdeps-java-extensions";
    public static final String PACKAGE_JAVA_PLUGIN_EXTENSIONS = "devdeps-java-plugin-extensions";
    public static final String MYSQL_PLUGIN_JAR_NAME = "oceanbase-mysql-external-with-dependencies.jar";

    // OB Parameters
    public static final String OB_ENABLE_JAVA_ENV_PARAMETER = "ob_enable_java_env";
    /**
     * The Java parameter names are read and set as cluster-level parameters by the helpers below.
     */
    public static final String OB_JAVA_HOME_PARAMETER = "ob_java_home";
    public static final String OB_JAVA_CONNECTOR_PATH_PARAMETER = "ob_java_connector_path";
    public static final String OB_JAVA_OPTS_PARAMETER = "ob_java_opts";
    /**
     * The leading underscore marks the one hidden parameter. It is read through
     * getHiddenClusterParameter, and failures when setting it are tolerated.
     */
    public static final String OB_ADDITIONAL_LIB_PATH_PARAMETER = "_ob_additional_lib_path";

    // Default values
    public static final String DEFAULT_ADDITIONAL_LIB_PATH = "/usr/local/oceanbase/deps/devel/lib";

    // Context Keys for Original Values
    public static final String ORIGIN_OB_ENABLE_JAVA_ENV = "origin_ob_enable_java_env";
    /**
     * The ORIGIN_* keys are Context keys written by saveOriginalParametersToContext and read by
     * restoreOriginalParameters. A key exists only when its parameter was read successfully.
     */
    public static final String ORIGIN_OB_JAVA_HOME = "origin_ob_java_home";
    public static final String ORIGIN_OB_JAVA_CONNECTOR_PATH = "origin_ob_java_connector_path";
    public static final String ORIGIN_OB_JAVA_OPTS = "origin_ob_java_opts";
    public static final String ORIGIN_OB_ADDITIONAL_LIB_PATH = "origin_ob_additional_lib_path";

    /**
     * Prepare deps lib directories
     *
     * @param agentExecutor Agent executor for executing commands
     * @param jniPackageVersion JNI package version
     * @param installPath OBServer install path
     * @param jniPackagesPath JNI packages path
     */
    public static void depsLibPrepareDirectories(AgentExecutor agentExecutor, String jniPackageVersion,
            String installPath, String jniPackagesPath) {
        // jniPackagesPath appears only in the log lines. The agent request is built from
        // installPath and jniPackageVersion alone.
        log.info("Preparing deps lib directory: {}", jniPackagesPath);
        MakeDepsLibDirRequest makeDepsLibDirRequest =
                MakeDepsLibDirRequest.builder()
                .installPath(installPath)
                .jniPackageVersion(jniPackageVersion)
                .build();
        // The directory work happens on the agent side, and this method adds no error handling of
        // its own.
        agentExecutor.depsLibPrepareDirectories(makeDepsLibDirRequest);
        log.info("Deps lib directory prepared successfully: {}", jniPackagesPath);
    }

    /**
     * Install java-extensions package
     *
     * @param softwarePackageMeta Software package metadata
     * @param hostOperationService Host operation service
     * @param libsPath Libraries path
     * @param hostId Host ID
     */
    public static void installJavaExtensionsPackage(SoftwarePackageMeta softwarePackageMeta,
            HostOperationService hostOperationService, String libsPath, long hostId) {
        log.info("Installing {} package on host: {}", PACKAGE_JAVA_EXTENSIONS, hostId);
        try {
            // The package is fetched and installed into libsPath on the host given by hostId.
            hostOperationService.downloadAndInstallRpm(hostId, softwarePackageMeta, libsPath, true);
            log.info("Successfully installed {} package: {}", PACKAGE_JAVA_EXTENSIONS, softwarePackageMeta.getFileName());
        } catch (Exception e) {
            // The failure is logged with the host id, then rethrown so the calling task fails
            // instead of continuing without the package.
            log.error("Failed to install {} package on host: {}", PACKAGE_JAVA_EXTENSIONS, hostId, e);
            throw e;
        }
    }

    /**
     * Uninstall RPM package
     *
     * @param hostOperationService Host operation service
     * @param hostId Host ID
     * @param packageName Package name
     */
    public static void uninstallRpmPackage(HostOperationService hostOperationService, long hostId, String packageName) {
        try {
            log.info("Uninstalling package '{}'", packageName);
            // This is best effort: any exception below is downgraded to a warning, so the caller
            // proceeds whether or not the package was installed.
            hostOperationService.uninstallRpm(hostId, packageName, null);
            log.info("Successfully uninstalled package '{}'", packageName);
        } catch (Exception e) {
            log.warn("Failed to uninstall package '{}' (may not exist): {}", packageName, e.getMessage());
        }
    }

    /**
     * Create or update jni_packages symlink
     *
     * @param agentExecutor Agent executor
     * @param hostId Host ID
     * @param installPath OBServer install path
     * @param jniPackageVersion JNI package version
     */
    public static void createOrUpdateJniPackageSymlink(AgentExecutor agentExecutor, long hostId,
            String installPath, String jniPackageVersion) {
        // hostId is used only for logging here. The request carries just the install path and the
        // package version.
        log.info("Creating/updating JNI package symlink for version: {} on host: {}",
                jniPackageVersion, hostId);
        MakeJniPackageSymlinkRequest request =
                MakeJniPackageSymlinkRequest.builder()
                .installPath(installPath)
                .jniPackageVersion(jniPackageVersion)
                .build();
        agentExecutor.createJniPackageSymlink(request);
        log.info("Successfully created/updated JNI package symlink on host: {}", hostId);
    }

    /**
     * Set cluster parameter
     *
     * @param parameterOperator Parameter operator
     * @param parameterName Parameter name
     * @param parameterValue Parameter value
     */
    public static void setClusterParameter(ParameterOperator parameterOperator, String parameterName,
            String parameterValue) {
        log.info("Setting parameter {} to {}", parameterName, parameterValue);
        // There is no catch here. Any failure propagates, which is why callers wrap only the
        // hidden-parameter calls in try blocks.
        parameterOperator.setClusterParameter(SetObParameter.builder()
                .name(parameterName)
                .value(parameterValue)
                .build());
        log.info("Successfully set parameter {} to {}", parameterName, parameterValue);
    }

    /**
     * Get original parameter value
     *
     * @param parameterOperator Parameter operator
     * @param parameterName Parameter name
     * @param isHidden Whether parameter is hidden
     * @return Parameter value, or null if not found
     */
    public static String getParameterValue(ParameterOperator parameterOperator, String parameterName,
            boolean isHidden) {
        try {
            // isHidden selects the hidden-parameter query, which the underscore-prefixed lib path
            // parameter needs.
            List<ObParameter> parameters = isHidden
                    ? parameterOperator.getHiddenClusterParameter(parameterName)
                    : parameterOperator.getClusterParameter(parameterName);
            if (CollectionUtils.isNotEmpty(parameters)) {
                // Only the first returned entry's value is used. Any further entries are ignored.
                ObParameter parameter = parameters.get(0);
                String value = parameter.getValue();
                log.info("Retrieved original value for parameter {}: {}", parameterName, value);
                return value;
            }
            log.warn("Parameter {} not found", parameterName);
            return null;
        } catch (Exception e) {
            // A read failure returns null, the same as a missing parameter, so callers cannot tell
            // the two apart and simply store nothing.
            log.warn("Failed to get parameter {} value: {}", parameterName, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Save original parameter values to context
     *
     * @param context Context
     * @param parameterOperator Parameter operator
     */
    public static void saveOriginalParametersToContext(Context context, ParameterOperator parameterOperator) {
        log.info("Saving original parameter values to context");

        // Get ob_enable_java_env
        String originEnableJavaEnv = getParameterValue(parameterOperator, OB_ENABLE_JAVA_ENV_PARAMETER, false);
        // Null values are not stored. The matching key stays absent, and restore later skips that
        // parameter.
        if (originEnableJavaEnv != null) {
            context.put(ORIGIN_OB_ENABLE_JAVA_ENV, originEnableJavaEnv);
        }

        // Get ob_java_home
        String originJavaHome = getParameterValue(parameterOperator, OB_JAVA_HOME_PARAMETER, false);
        if (originJavaHome != null) {
            context.put(ORIGIN_OB_JAVA_HOME, originJavaHome);
        }

        // Get ob_java_connector_path
        String originJavaConnectorPath = getParameterValue(parameterOperator,
                OB_JAVA_CONNECTOR_PATH_PARAMETER, false);
        if (originJavaConnectorPath != null) {
            context.put(ORIGIN_OB_JAVA_CONNECTOR_PATH, originJavaConnectorPath);
        }

        // Get ob_java_opts
        String originJavaOpts = getParameterValue(parameterOperator, OB_JAVA_OPTS_PARAMETER, false);
        if (originJavaOpts != null) {
            context.put(ORIGIN_OB_JAVA_OPTS, originJavaOpts);
        }

        // Get _ob_additional_lib_path (hidden parameter)
        String originAdditionalLibPath = getParameterValue(parameterOperator,
                OB_ADDITIONAL_LIB_PATH_PARAMETER, true);
        if (originAdditionalLibPath != null) {
            context.put(ORIGIN_OB_ADDITIONAL_LIB_PATH, originAdditionalLibPath);
        }

        log.info("Successfully saved original parameter values to context");
    }

    /**
     * Restore original parameter values from context
     *
     * @param context Context
     * @param parameterOperator Parameter operator
     */
    public static void restoreOriginalParameters(Context context, ParameterOperator parameterOperator) {
        log.info("Restoring original parameter values from context");

        // Restore ob_enable_java_env
        String originEnableJavaEnv = context.get(ORIGIN_OB_ENABLE_JAVA_ENV);
        if (originEnableJavaEnv != null) {
            setClusterParameter(parameterOperator, OB_ENABLE_JAVA_ENV_PARAMETER, originEnableJavaEnv);
        } else {
            log.warn("Original value for {} not found in context, setting to False", OB_ENABLE_JAVA_ENV_PARAMETER);
        }

        // Restore ob_java_home
        String originJavaHome = context.get(ORIGIN_OB_JAVA_HOME);
        // If setting a parameter throws here, the method stops, and every parameter after it keeps
        // its current value. For example, a failure on ob_java_home leaves the connector path,
        // opts and lib path unrestored.
        if (originJavaHome != null) {
            setClusterParameter(parameterOperator, OB_JAVA_HOME_PARAMETER, originJavaHome);
        } else {
            log.warn("Original value for {} not found in context, skipping restore", OB_JAVA_HOME_PARAMETER);
        }

        // Restore ob_java_connector_path
        String originJavaConnectorPath = context.get(ORIGIN_OB_JAVA_CONNECTOR_PATH);
        if (originJavaConnectorPath != null) {
            setClusterParameter(parameterOperator, OB_JAVA_CONNECTOR_PATH_PARAMETER, originJavaConnectorPath);
        } else {
            log.warn("Original value for {} not found in context, skipping restore", OB_JAVA_CONNECTOR_PATH_PARAMETER);
        }

        // Restore ob_java_opts
        String originJavaOpts = context.get(ORIGIN_OB_JAVA_OPTS);
        if (originJavaOpts != null) {
            setClusterParameter(parameterOperator, OB_JAVA_OPTS_PARAMETER, originJavaOpts);
        } else {
            log.warn("Original value for {} not found in context, skipping restore", OB_JAVA_OPTS_PARAMETER);
        }

        // Restore _ob_additional_lib_path
        String originAdditionalLibPath = context.get(ORIGIN_OB_ADDITIONAL_LIB_PATH);
        if (originAdditionalLibPath != null) {
            // A failure on the hidden lib path parameter is logged and swallowed, so restoring it
            // never fails the whole restore.
            try {
                setClusterParameter(parameterOperator, OB_ADDITIONAL_LIB_PATH_PARAMETER, originAdditionalLibPath);
            } catch (Exception e) {
                // The parameter may not exist; log a warning instead of throwing
                log.warn("Failed to restore parameter {} to original value, this parameter may not exist: {}",
                        OB_ADDITIONAL_LIB_PATH_PARAMETER, e.getMessage(), e);
            }
        } else {
            // An absent key means the value was unreadable or never saved, so the current cluster
            // value is left as it is.
            log.warn("Original value for {} not found in context, skipping restore",
                    OB_ADDITIONAL_LIB_PATH_PARAMETER);
        }

        log.info("Successfully restored original parameter values");
    }

    /**
     * Reset external table environment parameters
     *
     * @param parameterOperator Parameter operator
     */
    public static void resetExternalTableParameters(ParameterOperator parameterOperator) {
        log.info("Begin to reset external table environment parameters");

        // The three Java parameters are blanked first. If any of these sets throws, the Java env
        // flag below is never turned off.
        setClusterParameter(parameterOperator, OB_JAVA_HOME_PARAMETER, "");
        setClusterParameter(parameterOperator, OB_JAVA_CONNECTOR_PATH_PARAMETER, "");
        setClusterParameter(parameterOperator, OB_JAVA_OPTS_PARAMETER, "");
        // Reset _ob_additional_lib_path to default value
        try {
            // The lib path goes back to DEFAULT_ADDITIONAL_LIB_PATH rather than to an empty value.
            setClusterParameter(parameterOperator, OB_ADDITIONAL_LIB_PATH_PARAMETER,
                    DEFAULT_ADDITIONAL_LIB_PATH);
        } catch (Exception e) {
            // The parameter may not exist; log a warning instead of throwing
            log.warn("Failed to reset parameter {} to default value, this parameter may not exist: {}",
                    OB_ADDITIONAL_LIB_PATH_PARAMETER, e.getMessage(), e);
        }
        // The Java env flag is switched off last, only after every earlier set has succeeded or,
        // for the lib path, been tolerated.
        setClusterParameter(parameterOperator, OB_ENABLE_JAVA_ENV_PARAMETER, "False");

        log.info("Successfully reset all external table environment parameters");
    }

    /**
     * Get jvm env services from context
     *
     * @param context The task context
     * @return List of jvm env services
     */
    public static List<JvmEnvServiceType> getJvmEnvServicesFromContext(Context context) {
        // A missing JVM_ENV_SERVICES entry makes Validate.notNull throw a NullPointerException
        // with this message, while an empty list yields an empty result.
        List<String> jvmEnvServicesStr = context.getList(ContextKey.JVM_ENV_SERVICES);
        Validate.notNull(jvmEnvServicesStr, "jvmEnvServices is null");
        // Each stored string goes through JvmEnvServiceType.fromValue. Entries that map to UNKNOWN
        // are dropped, so one recognized and one unrecognized value give a one-element list.
        return jvmEnvServicesStr.stream()
                .map(JvmEnvServiceType::fromValue)
                .filter(serviceType -> serviceType != JvmEnvServiceType.UNKNOWN)
                .collect(Collectors.toList());
    }
}
