package com.veldevel.ocp.obops.cluster.helper;

import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.model.ob.ObDepCompatConfigFile;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.ObDepCompatYamlParser;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.ObDepCompatService;
import com.veldevel.ocp.obops.cluster.param.JvmEnvConfig;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers of the JVM environment that a cluster's Java services run in.
 */
public class JvmEnvServiceUtils {

    /**
     * Creates the cluster's JVM environment record, or updates the one it has.
     */
    public static ObJvmEnvConfigEntity saveOrUpdateJvmEnvConfig(Long clusterId, String javaHomePath,
            int maxJvmMemoryGiB, List<JvmEnvServiceType> jvmEnvServices, ObJvmEnvConfigRepository repository) {
        ObJvmEnvConfigEntity entity = repository.findByClusterId(clusterId).orElseGet(ObJvmEnvConfigEntity::new);
        entity.setClusterId(clusterId);
        entity.setJavaHomePath(javaHomePath);
        entity.setMaxJvmMemoryGib(maxJvmMemoryGiB);
        entity.setJvmEnvServices(jvmEnvServices == null ? null : new ArrayList<>(jvmEnvServices));
        return repository.save(entity);
    }

    /**
     * Name of the package that holds the java extensions of the server.
     */
    public static final String JAVA_EXTENSIONS_PACKAGE_NAME = "devdeps-java-extensions";

    /**
     * The java extensions version (java.jar) that the deps_compat.yml of the server version asks
     * for. Fails with OB_CLUSTER_JVM_ENV_DEPS_COMPAT_FILE_NOT_FOUND without such a file and with
     * OB_CLUSTER_JVM_ENV_SERVICE_VERSION_NOT_SUPPORTED when it names no jar.
     */
    public static String getRequiredJarVersion(String obVersion) {
        File file = BeanUtils.getBean(ObDepCompatService.class).getObDepCompatFile(new ObVersion(obVersion))
                .orElseThrow(() -> ExceptionUtils.newException(
                        ErrorCodes.OB_CLUSTER_JVM_ENV_DEPS_COMPAT_FILE_NOT_FOUND, obVersion));
        ObDepCompatConfigFile config = BeanUtils.getBean(ObDepCompatYamlParser.class).parseDepsCompatFile(file);
        String jar = config.getJava() == null ? null : config.getJava().getJar();
        ExceptionUtils.unExpected(StringUtils.isNotBlank(jar), ErrorCodes.OB_CLUSTER_JVM_ENV_SERVICE_VERSION_NOT_SUPPORTED,
                obVersion);
        return jar;
    }

    /**
     * The newest stored java extensions package of the version.
     */
    public static Optional<SoftwarePackageMeta> findMatchingJavaExtensionsPackage(String version) {
        return BeanUtils.getBean(SoftwarePackageRepository.class).findByName(JAVA_EXTENSIONS_PACKAGE_NAME).stream()
                .filter(p -> StringUtils.equals(version, p.getVersion()))
                .max(Comparator.comparing(SoftwarePackageEntity::getId))
                .map(p -> BeanUtils.getBean(SoftwarePackageService.class).getPackageById(p.getId()));
    }

    /**
     * The services must be known and the server version must have a java extensions package in the
     * package store.
     */
    public static void validateJvmEnvDependencies(JvmEnvConfig config, String obVersion) {
        if (config.getJvmEnvServices() != null) {
            config.getJvmEnvServices().forEach(service -> ExceptionUtils.require(service != JvmEnvServiceType.UNKNOWN,
                    ErrorCodes.OB_CLUSTER_JVM_ENV_SERVICE_VERSION_NOT_SUPPORTED, service, obVersion));
        }
        String jarVersion = getRequiredJarVersion(obVersion);
        ExceptionUtils.require(findMatchingJavaExtensionsPackage(jarVersion).isPresent(),
                ErrorCodes.OB_CLUSTER_JVM_ENV_JAVA_EXTENSIONS_PACKAGE_NOT_FOUND, jarVersion);
    }

    /**
     * A cluster with a JVM environment needs the java extensions package of the target version
     * before it is upgraded; other clusters need nothing.
     */
    public static void checkJvmDepsJavaExtensionsForUpgrade(Long clusterId, String destVersion) {
        if (BeanUtils.getBean(ObJvmEnvConfigRepository.class).findByClusterId(clusterId).isEmpty()) {
            return;
        }
        String jarVersion = getRequiredJarVersion(destVersion);
        ExceptionUtils.require(findMatchingJavaExtensionsPackage(jarVersion).isPresent(),
                ErrorCodes.OB_CLUSTER_JVM_ENV_JAVA_EXTENSIONS_PACKAGE_NOT_FOUND, jarVersion);
    }
}
