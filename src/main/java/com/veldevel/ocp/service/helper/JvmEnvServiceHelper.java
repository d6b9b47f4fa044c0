/*
 * Prepares JVM-environment settings for OB clusters. It fills task Context entries for a JVM
 * environment install, derives a library search path from a Java home and an install path, and
 * reads or writes cluster parameters through a ParameterOperator.
 * setJvmEnvServiceInstallTaskContext calls setLdLibraryPathContext. Both setLdLibraryPathContext
 * and setObAdditionalLibPath pass the same gates in the same order: the OB version lies between
 * the two bounds, a stored JVM env config row exists, and ob_enable_java_env reads True. Every
 * method and field is static, so the Spring component keeps no instance state.
 */
package com.veldevel.ocp.service.helper;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.ObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.business.cluster.helper.JvmEnvServiceTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class JvmEnvServiceHelper {

    /**
     * Bounds passed to ObSdkUtils.versionBetween by both path-setting methods. A version outside
     * them skips every later step, including the repository and parameter lookups.
     */
    private static final String MIN_OB_VERSION = "4.3.5.1";
    private static final String MAX_OB_VERSION = "4.3.5.3";

    /**
     * Puts LD_LIBRARY_PATH_VALUE into the context only when every gate passes. Each failed gate
     * logs and returns with the context untouched, so callers must cope with the key being absent.
     * The version check runs first, so out-of-range clusters never reach the repository or the
     * cluster.
     */
    public static void setLdLibraryPathContext(Context context, String obVersion, Long clusterId) {
        if (!ObSdkUtils.versionBetween(obVersion, MIN_OB_VERSION, MAX_OB_VERSION)) {
            log.debug("OB version {} is not in range [{}, {}), skip setting LD_LIBRARY_PATH_VALUE",
                    obVersion, MIN_OB_VERSION, MAX_OB_VERSION);
            return;
        }

        ObJvmEnvConfigRepository jvmEnvConfigRepository = Beans.obJvmEnvConfigRepository();
        Optional<ObJvmEnvConfigEntity> jvmEnvConfigOpt = jvmEnvConfigRepository.findByClusterId(clusterId);
        if (jvmEnvConfigOpt.isEmpty()) {
            log.debug("JVM environment config not found for cluster {}, skip setting LD_LIBRARY_PATH_VALUE",
                    clusterId);
            return;
        }

        // Runs after the config lookup, so a cluster with no stored config is never queried for
        // ob_enable_java_env.
        if (isJavaEnvDisabled(clusterId)) {
            log.debug("JVM environment is not enabled (ob_enable_java_env is not True) "
                            + "for cluster {}, skip setting LD_LIBRARY_PATH_VALUE",
                    clusterId);
            return;
        }

        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        // The overview is dereferenced without a null check. A null ClusterAttributes parsed from
        // its JSON is the case handled below.
        ObClusterOverview clusterOverview = clusterDaoManager.nullSafeGetClusterOverview(clusterId);
        ClusterAttributes clusterAttributes = ClusterAttributes.from(clusterOverview.getAttributesJson());
        if (clusterAttributes == null) {
            log.warn("Cluster attributes not found for cluster {}, skip setting LD_LIBRARY_PATH_VALUE",
                    clusterId);
            return;
        }

        String installPath = clusterAttributes.getInstallPath();
        if (StringUtils.isEmpty(installPath)) {
            log.warn("install_path is empty for cluster {}, skip setting LD_LIBRARY_PATH_VALUE",
                    clusterId);
            return;
        }

        ObJvmEnvConfigEntity jvmEnvConfig = jvmEnvConfigOpt.get();
        // Joins two directories with a colon, with the JDK's lib/server first. For example, Java
        // home /jdk and install path /ob give /jdk/lib/server:/ob/jni_packages/lib.
        // setObAdditionalLibPath builds the same string from its own arguments.
        String additionalLibPath =
                jvmEnvConfig.getJavaHomePath() + "/lib/server:"
                        + installPath + "/jni_packages/lib";
        context.put(ContextKey.LD_LIBRARY_PATH_VALUE, additionalLibPath);
        log.info("Set LD_LIBRARY_PATH_VALUE for cluster {}: {}", clusterId, additionalLibPath);
    }

    /**
     * Copies the config into install-task context keys. OB_VERSION, JAVA_HOME_PATH and
     * MAX_JVM_MEMORY_GIB are always written, and getMaxJvmMemoryGib must be non-null or toString
     * throws.
     */
    public static void setJvmEnvServiceInstallTaskContext(ObJvmEnvConfigEntity config, String obVersion,
            Context context) {
        context.put(ContextKey.OB_VERSION, obVersion);
        context.put(ContextKey.JAVA_HOME_PATH, config.getJavaHomePath());
        context.put(ContextKey.MAX_JVM_MEMORY_GIB, config.getMaxJvmMemoryGib().toString());
        List<JvmEnvServiceType> jvmEnvServices = config.getJvmEnvServices();
        // With no JVM env services configured, none of the service list, the install flags or the
        // library path is written.
        if (CollectionUtils.isNotEmpty(jvmEnvServices)) {
            // Stores each service's getDescription text rather than its enum constant, so later
            // steps see descriptions.
            context.putList(ContextKey.JVM_ENV_SERVICES,
                    config.getJvmEnvServices().stream().map(JvmEnvServiceType::getDescription)
                            .collect(Collectors.toList()));

            boolean needInstallMysqlPlugin = CollectionUtils.isNotEmpty(jvmEnvServices)
                    && config.getJvmEnvServices().stream()
                            .anyMatch(serviceType -> serviceType == JvmEnvServiceType.MYSQL_PLUGIN);
            // The HDFS SDK and Java extensions are flagged for install whenever any service is
            // chosen. The MySQL plugin is flagged only when MYSQL_PLUGIN is in the list.
            context.put(ContextKey.INSTALL_HDFS_SDK, true);
            context.put(ContextKey.INSTALL_JAVA_EXTENSIONS, true);
            context.put(ContextKey.INSTALL_MYSQL_PLUGIN, needInstallMysqlPlugin);

            // Passes the config's own cluster id, so the library-path gates check the same
            // cluster. They may still leave LD_LIBRARY_PATH_VALUE unset.
            setLdLibraryPathContext(context, obVersion, config.getClusterId());
        }

    }

    /**
     * Treats only a trimmed, case-insensitive True as enabled. For example, " true " gives false
     * (enabled), while null, False or any other text gives true. Any exception also yields true,
     * including a cluster that createParameterOperator cannot find, so callers skip their work.
     */
    private static boolean isJavaEnvDisabled(Long clusterId) {
        try {
            ParameterOperator parameterOperator = createParameterOperator(clusterId);
            String enableJavaEnvValue =
                    JvmEnvServiceTaskHelper.getParameterValue(parameterOperator, "ob_enable_java_env", false);
            return enableJavaEnvValue == null || !"True".equalsIgnoreCase(enableJavaEnvValue.trim());
        } catch (Exception e) {
            log.warn("Failed to check JVM environment status for cluster: {}, skip setting LD_LIBRARY_PATH_VALUE. "
                   + "Error: {}", clusterId, e.getMessage(), e);
            // If we can't check the status, assume it's disabled to be safe
            return true;
        }
    }

    /**
     * Builds a ParameterOperator for the cluster. In multi-cluster mode it scans each OCP
     * cluster's operation manager and stops at the first one holding an entity with this id, then
     * builds the operator by that entity's name. Otherwise it asks UserObOperatorFactory by id.
     */
    public static ParameterOperator createParameterOperator(Long clusterId) {
        OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
            List<OcpCluster> ocpClusters = ocpClusterManager.getAllOcpClusters();
            ObClusterEntity obClusterEntity = null;
            for (OcpCluster ocpCluster : ocpClusters) {
                ObClusterOperationManager obClusterOperationManager =
                        OcpMultiClusterOperationManagers.getObClusterOperationManager(ocpCluster);
                Optional<ObClusterEntity> clusterEntityOpt =
                        obClusterOperationManager.getObClusterEntity(clusterId);
                if (clusterEntityOpt.isPresent()) {
                    obClusterEntity = clusterEntityOpt.get();
                    break;
                }
            }
            // No OCP cluster knew the id, which includes the case where getAllOcpClusters returns
            // an empty list. The calls made within this class all catch the resulting exception.
            if (obClusterEntity == null) {
                throw ExceptionUtils.newException(NotFoundException.class,
                        ErrorCodes.OB_CLUSTER_ID_NOT_FOUND, clusterId);
            }
            McObClusterOperatorFactory mcObClusterOperatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);
            return mcObClusterOperatorFactory.createObOperator(obClusterEntity.getName()).parameter();
        } else {
            UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
            return userObOperatorFactory.createParameterOperator(clusterId);
        }
    }

    /**
     * Returns a status string. A transitional cluster status (enabling, disabling or modifying) is
     * passed through as its value without contacting the cluster. Otherwise ob_enable_java_env
     * maps True to JVM_ENV_RUNNING and False to JVM_ENV_STOPPED, both trimmed and
     * case-insensitive.
     */
    public static String getJvmEnvStatus(Long clusterId, ObClusterStatus clusterStatus) {
        if (clusterStatus == ObClusterStatus.JVM_ENV_ENABLING
                || clusterStatus == ObClusterStatus.JVM_ENV_DISABLING
                || clusterStatus == ObClusterStatus.JVM_ENV_MODIFYING) {
            return clusterStatus.getValue();
        }

        try {
            ParameterOperator parameterOperator = createParameterOperator(clusterId);
            String enableJavaEnv =
                    JvmEnvServiceTaskHelper.getParameterValue(parameterOperator, "ob_enable_java_env", false);
            // A missing parameter gives null, as does an unrecognised value further down. Both
            // differ from the UNKNOWN returned when reading fails.
            if (enableJavaEnv == null) {
                return null;
            }

            String trimmedValue = enableJavaEnv.trim();
            if ("True".equalsIgnoreCase(trimmedValue)) {
                return "JVM_ENV_RUNNING";
            } else if ("False".equalsIgnoreCase(trimmedValue)) {
                return "JVM_ENV_STOPPED";
            } else {
                return null;
            }
        } catch (Exception e) {
            log.warn("Failed to get JVM environment status for cluster: {}, error: {}", clusterId, e.getMessage(), e);
            return "UNKNOWN";
        }
    }

    /**
     * Writes the cluster parameter _ob_additional_lib_path after the same version, config and
     * enablement gates as setLdLibraryPathContext. It uses the caller's Java home and install path
     * rather than those from the stored config. Failures are logged and swallowed, so callers get
     * no signal that the write did not happen.
     */
    public static void setObAdditionalLibPath(String obVersion, Long clusterId, String javaHomePath,
            String installPath) {
        if (!ObSdkUtils.versionBetween(obVersion, MIN_OB_VERSION, MAX_OB_VERSION)) {
            log.debug("OB version {} is not in range [{}, {}), skip setting _ob_additional_lib_path",
                    obVersion, MIN_OB_VERSION, MAX_OB_VERSION);
            return;
        }

        ObJvmEnvConfigRepository jvmEnvConfigRepository = Beans.obJvmEnvConfigRepository();
        Optional<ObJvmEnvConfigEntity> jvmEnvConfigOpt = jvmEnvConfigRepository.findByClusterId(clusterId);
        if (jvmEnvConfigOpt.isEmpty()) {
            log.debug("JVM environment config not found for cluster {}, skip setting _ob_additional_lib_path",
                    clusterId);
            return;
        }

        if (isJavaEnvDisabled(clusterId)) {
            log.debug("JVM environment is not enabled (ob_enable_java_env is not True) "
                            + "for cluster {}, skip setting _ob_additional_lib_path",
                    clusterId);
            return;
        }

        String jdkLibPath = javaHomePath + "/lib/server";
        String expectedAdditionalLibPath =
                jdkLibPath + ":" + installPath + "/jni_packages/lib";

        try {
            ParameterOperator parameterOperator = createParameterOperator(clusterId);
            String currentAdditionalLibPath =
                    JvmEnvServiceTaskHelper.getParameterValue(parameterOperator, "_ob_additional_lib_path", true);

            // The exact string comparison means a repeated run with the same paths issues no
            // write. A current value that differs only in whitespace or entry order still triggers
            // a rewrite.
            if (currentAdditionalLibPath != null && currentAdditionalLibPath.equals(expectedAdditionalLibPath)) {
                log.debug("_ob_additional_lib_path for cluster {} is already set to expected value, skip setting",
                        clusterId);
                return;
            }

            log.info("Setting _ob_additional_lib_path for cluster {}: current={}, expected={}",
                    clusterId, currentAdditionalLibPath, expectedAdditionalLibPath);
            // Sets the parameter to exactly the expected string, so entries previously held in it
            // are not carried over.
            JvmEnvServiceTaskHelper.setClusterParameter(parameterOperator,
                    "_ob_additional_lib_path", expectedAdditionalLibPath);
            log.info("Successfully set _ob_additional_lib_path for cluster {}: {}",
                    clusterId, expectedAdditionalLibPath);
        } catch (Exception e) {
            log.warn("Failed to set _ob_additional_lib_path for cluster: {}, error: {}",
                    clusterId, e.getMessage(), e);
        }
    }

}
