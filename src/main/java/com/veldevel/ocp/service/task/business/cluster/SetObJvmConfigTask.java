package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.helper.JvmEnvServiceUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.service.task.business.cluster.helper.JvmEnvServiceTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

/**
 * Enables the JVM environment on a cluster: it sets the JVM-related cluster parameters and stores
 * the cluster's JVM config record. Rollback puts back the saved original parameters and either
 * deletes a newly created record or puts back the saved record values.
 */
@Slf4j
public class SetObJvmConfigTask implements Subtask {
    @Override
    public String getName() {
        return "Set JVM environment dependency service parameters";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context context) {
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        log.info("Start configuring external table environment, cluster: {}", clusterId);

        ClusterAttributes clusterAttributes = ClusterAttributesHelper.getClusterAttributesFromContext(context);
        // Validate.notNull throws NullPointerException, so missing attributes or a missing install
        // path stop the task before any parameter is changed.
        Validate.notNull(clusterAttributes, "clusterAttributes is null");
        String installPath = clusterAttributes.getInstallPath();
        Validate.notNull(installPath, "install path is null");

        ParameterOperator parameterOperator = Beans.userObOperatorFactory().createParameterOperator(clusterId);

        // Step 1: Records original parameters for rollback purposes
        JvmEnvServiceTaskHelper.saveOriginalParametersToContext(context, parameterOperator);

        // Step 2: Set external table related system parameters
        setExternalTableSystemParameters(clusterId, context, installPath, parameterOperator);

        // Step 3: Save or update JVM environment dependency service configuration
        saveJvmEnvConfig(clusterId, context);

        log.info("Successfully configured external table environment on cluster: {}", clusterId);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        log.info("Start rolling back external table environment configuration on cluster: {}", clusterId);

        ObJvmEnvConfigRepository obJvmEnvConfigRepository = Beans.obJvmEnvConfigRepository();
        // Check if JVM environment configuration exists
        Optional<ObJvmEnvConfigEntity> existingConfig = obJvmEnvConfigRepository.findByClusterId(clusterId);
        // With no stored record nothing is restored, not even the cluster parameters set by run.
        if (existingConfig.isEmpty()) {
            log.warn("JVM environment configuration not found for cluster: {}, cannot rollback", clusterId);
            return context;
        }

        // Every failure below is logged and swallowed, so rollback never throws and always returns
        // the context.
        try {
            // Check if this was a CREATION of JVM configuration
            String operation = context.get(ContextKey.JVM_ENV_SERVICE_OPERATION.getValue());
            // On CREATE the cluster parameters set by run are restored and the record is deleted.
            if ("CREATE".equals(operation)) {
                // If operation is CREATE, restore the original parameters and delete the created configuration
                JvmEnvServiceTaskHelper.restoreOriginalParameters(context,
                        Beans.userObOperatorFactory().createParameterOperator(clusterId));
                obJvmEnvConfigRepository.deleteByClusterId(clusterId);
                log.info("Successfully deleted JVM environment configuration for cluster: {} (operation type: {})",
                        clusterId, operation);
                return context;
            }

            // Otherwise it is a modification of original data - restore to original values
            // Step 1: Restore original parameter values
            ParameterOperator parameterOperator =
                    Beans.userObOperatorFactory().createParameterOperator(clusterId);
            // Parameters are restored first, from the values that step 1 of run saved in the
            // context.
            JvmEnvServiceTaskHelper.restoreOriginalParameters(context, parameterOperator);

            // Step 2: Restore original JVM environment dependency configuration
            ObJvmEnvConfigEntity config = existingConfig.get();

            // Read original configuration data from context
            String originJavaHomePath = context.get(ContextKey.ORIGIN_JAVA_HOME_PATH.getValue());
            String originMaxJvmMemoryGiBStr = context.get(ContextKey.ORIGIN_MAX_JVM_MEMORY_GIB.getValue());
            List<String> originJvmEnvServicesStr = context.getList(ContextKey.ORIGIN_JVM_ENV_SERVICES);

            // The ORIGIN_* keys exist only when run found an existing record. All three are
            // required, or the record keeps the new values.
            if (originJavaHomePath != null && originMaxJvmMemoryGiBStr != null && originJvmEnvServicesStr != null) {
                // A non-numeric value throws NumberFormatException, which the outer catch logs.
                int originMaxJvmMemoryGiB = Integer.parseInt(originMaxJvmMemoryGiBStr);

                // Convert string list back to JvmEnvServiceType list
                List<JvmEnvServiceType> originJvmEnvServices = originJvmEnvServicesStr.stream()
                        .map(JvmEnvServiceType::fromValue)
                        .filter(serviceType -> serviceType != JvmEnvServiceType.UNKNOWN)
                        .collect(Collectors.toList());

                // Set the configuration to original values
                config.setJavaHomePath(originJavaHomePath);
                config.setMaxJvmMemoryGib(originMaxJvmMemoryGiB);
                // fromValue entries that resolve to UNKNOWN were filtered out above, so the
                // restored list can be shorter than the saved one.
                config.setJvmEnvServices(originJvmEnvServices);
                obJvmEnvConfigRepository.save(config);
                log.info("Successfully rolled back JVM environment configuration for cluster: {}", clusterId);
            } else {
                log.warn("Original JVM environment configuration data not found in context for cluster: {}, "
                        + "cannot rollback to original values", clusterId);
            }
        } catch (Exception e) {
            log.error("Failed to rollback external table environment configuration for cluster: {}", clusterId, e);
        }

        return context;
    }

    @Override
    public void cancel() {
        // No resources need to be cleaned up when canceled
    }

    /**
     * Set external table related system parameters
     */
    private void setExternalTableSystemParameters(Long clusterId, Context context, String installPath,
            ParameterOperator parameterOperator) {
        log.info("Setting external table system parameters for cluster: {}", clusterId);

        // Get JAVA_HOME path
        String javaHomePath = ContextUtils.getContextValue(context, ContextKey.JAVA_HOME_PATH);
        Validate.notNull(javaHomePath, "javaHomePath is null");
        // Max JVM memory size in GiB
        String maxJvmMemoryGiBStr = ContextUtils.getContextValue(context, ContextKey.MAX_JVM_MEMORY_GIB);
        Validate.notNull(maxJvmMemoryGiBStr, "maxJvmMemoryGiBStr is null");

        // Set ob_enable_java_env = True
        String connectorPath = installPath + "/jni_packages/current";
        // The parameters are set one by one, so a failure partway leaves the earlier ones changed.
        // The connector path is the install path plus "/jni_packages/current", e.g. /opt/ob →
        // /opt/ob/jni_packages/current.
        JvmEnvServiceTaskHelper.setClusterParameter(parameterOperator,
                "ob_enable_java_env", "True");

        // Set ob_java_home
        JvmEnvServiceTaskHelper.setClusterParameter(parameterOperator,
                "ob_java_home", javaHomePath);

        // Set ob_java_connector_path
        JvmEnvServiceTaskHelper.setClusterParameter(parameterOperator,
                "ob_java_connector_path", connectorPath);

        // Set ob_java_opts with configured max memory
        setObJavaOptsParameter(parameterOperator, maxJvmMemoryGiBStr, installPath);

        // Set _ob_additional_lib_path
        setObAdditionalLibPathParameter(parameterOperator, context, javaHomePath, installPath);
    }

    private void setObJavaOptsParameter(ParameterOperator parameterOperator, String maxJvmMemoryGiBStr,
            String installPath) {
        // Convert to MB for JVM options (since -Xmx/-Xms use MB format)
        int maxJvmMemoryGiB = Integer.parseInt(maxJvmMemoryGiBStr);
        // Example: 4 GiB → 4096 MB. Inputs of 2097152 or more overflow int, and non-numeric input
        // throws NumberFormatException.
        int maxJvmMemoryMB = maxJvmMemoryGiB * 1024;

        // Build comprehensive JVM options
        String javaOpts = buildJavaOpts(maxJvmMemoryMB, installPath);

        // Set the parameter
        JvmEnvServiceTaskHelper.setClusterParameter(parameterOperator, "ob_java_opts", javaOpts);
    }

    /**
     * Build comprehensive JVM startup options string
     */
    private String buildJavaOpts(int maxJvmMemoryMB, String installPath) {
        // Xmx and Xms get the same value, so the heap is fixed at that size, e.g. 4096 →
        // "-Xmx4096m -Xms4096m". The log and heap dump paths all sit under
        // installPath/log/jvmlogs.
        StringBuilder javaOpts = new StringBuilder();

        // Memory settings - HeapDumpOnOutOfMemoryError, Xmx and Xms
        javaOpts.append("-XX:+HeapDumpOnOutOfMemoryError ");
        javaOpts.append("-Xmx").append(maxJvmMemoryMB).append("m ");
        javaOpts.append("-Xms").append(maxJvmMemoryMB).append("m ");

        // GC logging
        String gcLogPath = installPath + "/log/jvmlogs/gc.log";
        javaOpts.append("-Xloggc:").append(gcLogPath).append(" ");
        javaOpts.append("-XX:+PrintGCDetails -XX:+PrintGCDateStamps ");

        // Heap dump settings
        String heapDumpPath = installPath + "/log/jvmlogs/heapdumps/";
        javaOpts.append("-XX:+HeapDumpOnOutOfMemoryError ");
        javaOpts.append("-XX:HeapDumpPath=").append(heapDumpPath).append(" ");

        // GC log rotation settings
        javaOpts.append("-XX:+UseGCLogFileRotation -XX:NumberOfGCLogFiles=10 -XX:GCLogFileSize=100M ");

        // Performance and thread settings
        javaOpts.append("-XX:+UseG1GC -XX:-CriticalJNINatives "
                + "-Xrs -Djdk.lang.processReaperUseDefaultStackSize=true");

        // Each segment ends with a space except the last, so the result has no trailing space.
        return javaOpts.toString();
    }

    private void setObAdditionalLibPathParameter(ParameterOperator parameterOperator, Context context,
            String javaHomePath, String installPath) {
        String jdkLibPath = javaHomePath + "/lib/server";
        // Colon-separated search path. Example: javaHome /jdk, install /opt/ob →
        // "/jdk/lib/server:/opt/ob/jni_packages/lib".
        String additionalLibPath = jdkLibPath + ":" + installPath + "/jni_packages/lib";

        log.info("Begin to configure additional library path, jdkLibPath: {}, additionalLibPath: {}", jdkLibPath,
                additionalLibPath);

        // First try to set the parameter
        try {
            // A failure here does not fail the task. The same path is saved under
            // LD_LIBRARY_PATH_VALUE for use at observer startup.
            JvmEnvServiceTaskHelper.setClusterParameter(parameterOperator,
                    "_ob_additional_lib_path", additionalLibPath);
        } catch (Exception e) {
            // If parameter setting fails, record the LD_LIBRARY_PATH value in the task context
            log.warn("Failed to set _ob_additional_lib_path parameter, will set LD_LIBRARY_PATH environment variable "
                    + "during observer startup. Error: {}", e.getMessage());

            context.put(ContextKey.LD_LIBRARY_PATH_VALUE, additionalLibPath);
            log.info("LD_LIBRARY_PATH will be set to: {} during observer startup", additionalLibPath);
        }
    }

    /**
     * Must run after the parameters are set. The existing record is read before the save so that
     * rollback can restore it.
     */
    private void saveJvmEnvConfig(Long clusterId, Context context) {
        log.info("Saving or updating JVM environment configuration for cluster: {}", clusterId);

        String javaHomePath = ContextUtils.getContextValue(context, ContextKey.JAVA_HOME_PATH);
        // Max JVM memory size in GiB
        String maxJvmMemoryGiBStr = ContextUtils.getContextValue(context, ContextKey.MAX_JVM_MEMORY_GIB);
        // Same parse as in setObJavaOptsParameter. Non-numeric input throws NumberFormatException
        // after the parameters have already been changed.
        int maxJvmMemoryGiB = Integer.parseInt(maxJvmMemoryGiBStr);
        List<JvmEnvServiceType> jvmEnvServices = JvmEnvServiceTaskHelper.getJvmEnvServicesFromContext(context);

        ObJvmEnvConfigRepository obJvmEnvConfigRepository = Beans.obJvmEnvConfigRepository();

        // Save original configuration for rollback before making changes
        Optional<ObJvmEnvConfigEntity> existingConfigOpt = obJvmEnvConfigRepository.findByClusterId(clusterId);
        // When there is no existing record, no ORIGIN_* keys are written. Rollback then either
        // deletes the record (CREATE) or logs that no originals were found.
        if (existingConfigOpt.isPresent()) {
            ObJvmEnvConfigEntity existingConfig = existingConfigOpt.get();
            saveOriginJvmEnvConfigToContext(context, existingConfig);
        }

        // Use the shared helper method to save or update the configuration
        JvmEnvServiceUtils.saveOrUpdateJvmEnvConfig(clusterId, javaHomePath, maxJvmMemoryGiB, jvmEnvServices,
                obJvmEnvConfigRepository);
    }

    /**
     * Save original JVM environment dependency service configuration to context for rollback purposes
     */
    private void saveOriginJvmEnvConfigToContext(Context context, ObJvmEnvConfigEntity existingConfig) {
        // Save original configuration to context
        context.put(ContextKey.ORIGIN_JAVA_HOME_PATH, existingConfig.getJavaHomePath());
        // Stored as a string because rollback reads it back with Integer.parseInt. A null memory
        // value throws NullPointerException here.
        context.put(ContextKey.ORIGIN_MAX_JVM_MEMORY_GIB, existingConfig.getMaxJvmMemoryGib().toString());

        // Convert enum list to string list
        List<String> originServices = existingConfig.getJvmEnvServices() != null
                ? existingConfig.getJvmEnvServices().stream()
                        .map(JvmEnvServiceType::getDescription)
                        .collect(Collectors.toList())
                : Collections.emptyList();
        // A null service list is saved as an empty list, so rollback's null check passes and
        // restores an empty list.
        context.putList(ContextKey.ORIGIN_JVM_ENV_SERVICES, originServices);
    }
}
