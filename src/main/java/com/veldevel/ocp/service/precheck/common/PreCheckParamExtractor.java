/*
 * Static helpers that read typed values from a PreCheckContext by the fixed keys "context",
 * "clusterId" and "scenario", returning null and logging a warning instead of throwing. The
 * null-check helpers turn a missing value into a PreCheckFailedCause with a generic
 * illegal-argument code. extractFromParam picks a function by the parameter's runtime class. Each
 * path extractor registers only a CreateObClusterParam function, so other parameter types fall
 * back to the default after a warning. getClustersForUpgrade looks up related cluster entities,
 * either across OCP clusters in multi-cluster mode or from the local DAO.
 */
package com.veldevel.ocp.service.precheck.common;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperationService;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObZoneParam;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * 预检查参数提取器
 * 统一从PreCheckContext的context字段中提取类型安全的参数
 */
@Slf4j
public class PreCheckParamExtractor {

    /**
     * 从上下文中提取指定类型的参数
     *
     * @param context   预检查上下文
     * @param paramType 参数类型Class
     * @param paramName 参数名称（用于日志）
     * @param <T>       参数类型
     * @return 提取的参数，如果提取失败返回null
     */
    public static <T> T getContextParam(PreCheckContext context, Class<T> paramType, String paramName) {
        if (context == null) {
            log.warn("PreCheckContext is null, cannot extract param: {}", paramName);
            return null;
        }
        // The whole request parameter object is stored under the single key "context"; paramName
        // is used only in log messages.
        Object contextObj = context.get("context");
        if (contextObj == null) {
            log.warn("Context object is null, cannot extract param: {}", paramName);
            return null;
        }
        // isInstance also accepts subclasses, and a mismatch yields null with both class names
        // logged instead of a ClassCastException.
        if (!paramType.isInstance(contextObj)) {
            log.warn("Context object type mismatch, expected: {}, actual: {}, paramName: {}",
                    paramType.getName(), contextObj.getClass().getName(), paramName);
            return null;
        }
        return paramType.cast(contextObj);
    }

    /**
     * 从上下文中提取指定类型的参数（使用类型名称作为参数名）
     *
     * @param context   预检查上下文
     * @param paramType 参数类型Class
     * @param <T>       参数类型
     * @return 提取的参数，如果提取失败返回null
     */
    public static <T> T getContextParam(PreCheckContext context, Class<T> paramType) {
        // The simple class name, for example CreateObClusterParam, is used as the label in
        // warnings.
        return getContextParam(context, paramType, paramType.getSimpleName());
    }

    /**
     * 从上下文中提取clusterId
     *
     * @param context 预检查上下文
     * @return clusterId，如果提取失败返回null
     */
    public static Long getClusterId(PreCheckContext context) {
        if (context == null) {
            return null;
        }
        Object clusterIdObj = context.get("clusterId");
        if (clusterIdObj == null) {
            return null;
        }
        // Only a boxed Long is accepted, so an Integer 5 stored under "clusterId" is not widened:
        // it is logged and null is returned.
        if (clusterIdObj instanceof Long) {
            return (Long) clusterIdObj;
        }
        log.warn("clusterId type is not Long, actual type: {}", clusterIdObj.getClass().getName());
        return null;
    }

    /**
     * 从上下文中提取scenario
     *
     * @param context 预检查上下文
     * @return scenario字符串，如果提取失败返回null
     */
    public static String getScenario(PreCheckContext context) {
        if (context == null) {
            return null;
        }
        Object scenarioObj = context.get("scenario");
        if (scenarioObj == null) {
            return null;
        }
        if (scenarioObj instanceof String) {
            return (String) scenarioObj;
        }
        // Any non-String value is converted with toString, so an enum constant gives its toString
        // result, which is its name unless the enum overrides it.
        return scenarioObj.toString();
    }

    /**
     * 验证关键参数是否为空，如果为空返回错误信息
     *
     * @param param     参数值
     * @param paramName 参数名称
     * @return PreCheckFailedCause，如果参数有效返回null
     */
    public static PreCheckFailedCause validateParamNotNull(Object param, String paramName) {
        if (param == null) {
            // For example, validateClusterIdNotNull(null) produces the message "clusterId is
            // null".
            return FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                    ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    paramName + " is null"
            );
        }
        return null;
    }

    /**
     * 验证clusterId是否为空
     *
     * @param clusterId 集群ID
     * @return PreCheckFailedCause，如果参数有效返回null
     */
    public static PreCheckFailedCause validateClusterIdNotNull(Long clusterId) {
        return validateParamNotNull(clusterId, "clusterId");
    }

    /**
     * 验证上下文参数是否为空
     *
     * @param param     参数值
     * @param paramName 参数名称
     * @return PreCheckFailedCause，如果参数有效返回null
     */
    public static PreCheckFailedCause validateContextParamNotNull(Object param, String paramName) {
        if (param == null) {
            // Same check as validateParamNotNull, but the message ends in " is empty".
            return FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                    ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    paramName + " is empty"
            );
        }
        return null;
    }

    /**
     * 通用参数提取：按参数类型匹配映射表中注册的提取器
     *
     * @param param       源参数对象
     * @param extractors  提取器映射表
     * @param defaultValue 默认值
     * @param <R>         返回值类型
     * @return 提取的值，如果提取失败返回defaultValue
     */
    public static <R> R extractFromParam(Object param, Map<Class<?>, Function<Object, R>> extractors, R defaultValue) {
        // A null param returns the default without logging.
        if (param == null) {
            return defaultValue;
        }

        Class<?> paramClass = param.getClass();
        for (Map.Entry<Class<?>, Function<Object, R>> entry : extractors.entrySet()) {
            // Matches the param's own class or any subclass of a registered key. The first match
            // in the map's iteration order is used. Each caller in this class registers exactly
            // one extractor.
            if (entry.getKey().isAssignableFrom(paramClass)) {
                try {
                    R result = entry.getValue().apply(param);
                    // A null result from the extractor is replaced by the default. Any exception
                    // it throws is logged by message only and also becomes the default.
                    return result != null ? result : defaultValue;
                } catch (Exception e) {
                    log.warn("Failed to extract value from param type: {}, error: {}",
                            paramClass.getName(), e.getMessage());
                    return defaultValue;
                }
            }
        }
        log.warn("No extractor found for param type: {}", paramClass.getName());
        return defaultValue;
    }

    public static List<Long> extractHostIds(Object param) {
        if (param == null) {
            return List.of();
        }

        // 构建提取器映射表
        Map<Class<?>, Function<Object, List<Long>>> extractors = new HashMap<>();
        // The cast cannot fail, because extractFromParam calls this function only when the param
        // is assignable to CreateObClusterParam.
        extractors.put(CreateObClusterParam.class, p -> {
            CreateObClusterParam createParam = (CreateObClusterParam) p;
            if (createParam.getZones() == null) {
                return List.of();
            }
            // Flattens the server ids of all zones and keeps the first occurrence of each: zones
            // with servers [1,2] and [2,3] give [1,2,3]. A zone whose server list is null throws
            // NullPointerException, which extractFromParam catches, so the whole result becomes
            // the empty default.
            return createParam.getZones().stream()
                    .map(ObZoneParam::getServers)
                    .flatMap(Collection::stream)
                    .distinct()
                    .toList();
        });

        return extractFromParam(param, extractors, List.of());
    }

    public static String extractInstallPath(Object param) {
        if (param == null) {
            return null;
        }

        Map<Class<?>, Function<Object, String>> extractors = new HashMap<>();
        extractors.put(CreateObClusterParam.class, p -> {
            CreateObClusterParam createParam = (CreateObClusterParam) p;
            if (createParam.getAttributes() != null) {
                // 优先使用installPath，如果没有则使用runPath
                String installPath = createParam.getAttributes().getInstallPath();
                // isNotEmpty treats "" as missing, so an empty installPath with a non-empty
                // runPath returns the runPath.
                if (StringUtils.isNotEmpty(installPath)) {
                    return installPath;
                }
                String runPath = createParam.getAttributes().getRunPath();
                if (StringUtils.isNotEmpty(runPath)) {
                    return runPath;
                }
            }
            // Also reached when both paths are null or empty, which gives the null default.
            return null;
        });

        return extractFromParam(param, extractors, null);
    }

    /**
     * 获取所有需要升级的集群实体（包括主集群和所有备集群）
     *
     * @param primaryCluster 主集群实体
     * @return List<ObClusterEntity> 包括主集群和所有可以升级的备集群
     */
    public static List<ObClusterEntity> getClustersForUpgrade(ObClusterEntity primaryCluster) {
        // Beans are looked up statically because the class has only static methods and no injected
        // fields.
        OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        List<ObClusterEntity> allClusters;

        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            try {
                OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
                McObClusterOperationService mcObClusterOperationService = BeanUtils.getBean(McObClusterOperationService.class);

                // In multi-cluster mode, the related primary and standby clusters are listed by
                // the id of the given primary cluster.
                List<McObCluster> allMcObClusters = mcObClusterOperationService.getAllPrimaryStandbyMcObClustersWithId(primaryCluster.getId());
                allClusters = allMcObClusters.stream()
                        .map(mcObCluster -> {
                            try {
                                // A cluster managed by the current OCP cluster is read from the
                                // local DAO. Others are fetched through the operation manager of
                                // their owning OCP cluster, and an absent entity becomes null.
                                if (mcObCluster.getOcpClusterId().equals(ocpClusterManager.getCurrentOcpClusterId())) {
                                    return clusterDaoManager
                                            .nullSafeGetCluster(mcObCluster.getOcpObClusterId());
                                }
                                return OcpMultiClusterOperationManagers
                                        .getObClusterOperationManager(
                                                ocpClusterManager.getOcpCluster(mcObCluster.getOcpClusterId()))
                                        .getObClusterEntity(mcObCluster.getOcpObClusterId())
                                        .orElse(null);
                            } catch (Exception e) {
                                // A failure on one cluster is logged and turned into null, which
                                // the filter below drops, so one unreachable cluster does not
                                // abort the whole list.
                                log.warn("Failed to get cluster entity for McObCluster: {}", mcObCluster, e);
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            } catch (Exception e) {
                // If the multi-cluster lookup itself fails, the result is the same local listing
                // as in single-cluster mode.
                log.warn("Failed to get all MC clusters, fallback to local clusters only", e);
                allClusters = clusterDaoManager.listClusters(primaryCluster.getName()).stream()
                        .filter(cluster -> !cluster.getStatus().isAbandoned()
                                && !cluster.getSyncStatus().isReadOnly())
                        .collect(Collectors.toList());
            }
        } else {
            // Clusters are listed by the primary's name, skipping abandoned ones and those whose
            // sync status is read-only; the multi-cluster branch applies no such filter.
            allClusters = clusterDaoManager.listClusters(primaryCluster.getName()).stream()
                    .filter(cluster -> !cluster.getStatus().isAbandoned()
                            && !cluster.getSyncStatus().isReadOnly())
                    .collect(Collectors.toList());
        }

        // The primaryCluster argument is not added separately; it is in the list only when one of
        // the lookups returns it.
        return allClusters;
    }

    public static String extractLogPath(Object param) {
        if (param == null) {
            return null;
        }

        Map<Class<?>, Function<Object, String>> extractors = new HashMap<>();
        extractors.put(CreateObClusterParam.class, p -> {
            CreateObClusterParam createParam = (CreateObClusterParam) p;
            if (createParam.getAttributes() != null) {
                // The log disk path is returned as is, so an empty string passes through, unlike
                // extractInstallPath, which skips empty values.
                return createParam.getAttributes().getLogDiskPath();
            }
            return null;
        });

        return extractFromParam(param, extractors, null);
    }

    /**
     * 从参数中提取数据路径
     *
     * @param param 参数对象
     * @return 数据路径，提取失败返回null
     */
    public static String extractDataPath(Object param) {
        if (param == null) {
            return null;
        }

        Map<Class<?>, Function<Object, String>> extractors = new HashMap<>();
        extractors.put(CreateObClusterParam.class, p -> {
            CreateObClusterParam createParam = (CreateObClusterParam) p;
            if (createParam.getAttributes() != null) {
                // Returned as is, like the log path; null attributes or a non-matching param type
                // give null.
                return createParam.getAttributes().getDataDiskPath();
            }
            return null;
        });

        return extractFromParam(param, extractors, null);
    }
}
