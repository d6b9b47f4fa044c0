package com.veldevel.ocp.service.schedule.util;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.cache.helper.CachedQueryHelper;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.schedule.model.DatabaseScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceType;
import com.veldevel.ocp.service.schedule.model.TableScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.TenantScheduleResourceParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Helper class for parsing and processing schedule resource parameters.
 */
@Slf4j
@Component
@AllArgsConstructor
public class ScheduleResourceParamHelper {

    private final TenantDaoManager tenantDaoManager;
    private final CachedQueryHelper cachedQueryHelper;

    /**
     * Returns an empty list when there are no targets. If any target has an empty include list,
     * this is every tenant minus all excludes. Otherwise it is the concatenation of each target's
     * own result, so a tenant named by two targets appears twice.
     */
    public List<Long> collectTenantIds(TenantScheduleResourceParam param) {
        if (param == null || CollectionUtils.isEmpty(param.getTargets())) {
            return new ArrayList<>();
        }
        // tenantIds to be collected from include targets
        List<Long> tenantIds = new ArrayList<>();
        List<TenantScheduleResourceParam.TenantScheduleResourceTarget> targets = param.getTargets();

        // if includeTargets is empty, which means all tenants should be collected
        boolean hasEmptyIncludeTargets = hasEmptyIncludeTargets(targets);
        if (hasEmptyIncludeTargets) {
            List<ObTenantEntity> allTenants = tenantDaoManager.listAllTenant();
            // This may throw if an excluded tenant's recorded cluster differs from the cluster it
            // was listed under.
            List<Long> excludeTenantIds = collectExcludeTenantIds(targets);
            if (CollectionUtils.isNotEmpty(excludeTenantIds)) {
                tenantIds = allTenants.stream().map(ObTenantEntity::getId).filter(
                        id -> !excludeTenantIds.contains(id)).collect(Collectors.toList());
            } else {
                tenantIds = allTenants.stream().map(ObTenantEntity::getId).collect(Collectors.toList());
            }
        } else {
            // iterate over targets to collect tenantIds
            for (TenantScheduleResourceParam.TenantScheduleResourceTarget target : targets) {
                List<Long> targetTenantIds = collectTenantIdsFromTarget(target);
                tenantIds.addAll(targetTenantIds);
            }
        }
        return tenantIds;
    }

    /**
     * Assumes targets is non-null; callers check it for emptiness first.
     */
    public boolean hasEmptyIncludeTargets(List<TenantScheduleResourceParam.TenantScheduleResourceTarget> targets) {
        return targets.stream().anyMatch(target -> CollectionUtils.isEmpty(target.getIncludeTargets()));
    }

    /**
     * The peek runs cluster validation for each identifier as the stream is consumed, so an
     * invalid exclude aborts collection with an exception. Ids are de-duplicated in order of first
     * appearance.
     */
    public List<Long> collectExcludeTenantIds(List<TenantScheduleResourceParam.TenantScheduleResourceTarget> targets) {
        return targets.stream().filter(
                target -> CollectionUtils.isNotEmpty(target.getExcludeTargets())).flatMap(
                target -> target.getExcludeTargets().stream()).filter(
                identifier -> CollectionUtils.isNotEmpty(identifier.getTenants())).peek(
                identifier -> validateTenantClusterMatch(identifier.getCluster(), identifier.getTenants())).flatMap(
                identifier -> identifier.getTenants().stream()).map(
                TenantScheduleResourceParam.TenantResourceIdentifier::getTenantId).distinct().collect(
                Collectors.toList());
    }

    /**
     * Only the first include target is honored; later entries are ignored. Excludes are taken from
     * this target only, not from sibling targets.
     */
    public List<Long> collectTenantIdsFromTarget(TenantScheduleResourceParam.TenantScheduleResourceTarget target) {
        List<TenantScheduleResourceParam.MultiTenantResourceIdentifier> includeTargets = target.getIncludeTargets();
        if (CollectionUtils.isEmpty(includeTargets)) {
            return new ArrayList<>();
        }
        // only the first include target is used
        TenantScheduleResourceParam.MultiTenantResourceIdentifier includeTarget = includeTargets.get(0);
        List<TenantScheduleResourceParam.TenantResourceIdentifier> includeTenants = includeTarget.getTenants();
        if (CollectionUtils.isEmpty(includeTenants)) {
            // all tenants in the cluster should be collected
            Long clusterId = includeTarget.getCluster().getClusterId();
            // An unknown cluster yields an absent optional, so the target contributes no tenants
            // rather than failing.
            Optional<List<ObTenantEntity>> tenantsOpt = tenantDaoManager.listTenantOptional(clusterId);
            List<ObTenantEntity> tenants = tenantsOpt.orElse(Collections.emptyList());

            List<TenantScheduleResourceParam.MultiTenantResourceIdentifier> excludeTargets =
                    target.getExcludeTargets();
            // Excludes listed under a different cluster never match a tenant of this cluster, so
            // they have no effect here. They are still validated against their own cluster.
            if (CollectionUtils.isNotEmpty(excludeTargets)) {
                // excluded tenants must belong to the cluster of their exclude target
                for (TenantScheduleResourceParam.MultiTenantResourceIdentifier excludeTarget : excludeTargets) {
                    if (CollectionUtils.isNotEmpty(excludeTarget.getTenants())) {
                        validateTenantClusterMatch(excludeTarget.getCluster(), excludeTarget.getTenants());
                    }
                }

                // build excluded tenant ID map
                Map<Long, TenantScheduleResourceParam.TenantResourceIdentifier> excludeTenantMap = excludeTargets.stream()
                        .filter(excludeTarget -> CollectionUtils.isNotEmpty(excludeTarget.getTenants()))
                        .flatMap(excludeTarget -> excludeTarget.getTenants().stream())
                        .collect(Collectors.toMap(
                                TenantScheduleResourceParam.TenantResourceIdentifier::getTenantId,
                                tenant -> tenant,
                                (v1, v2) -> v1));
                // filter out excluded tenants
                return tenants.stream()
                        .map(ObTenantEntity::getId)
                        .filter(id -> !excludeTenantMap.containsKey(id))
                        .collect(Collectors.toList());
            }
            return tenants.stream().map(ObTenantEntity::getId).collect(Collectors.toList());
        } else {
            // all tenants in includeTarget.getTenants() should be collected
            validateTenantClusterMatch(includeTarget.getCluster(), includeTenants);
            return includeTenants.stream().map(
                    TenantScheduleResourceParam.TenantResourceIdentifier::getTenantId).collect(Collectors.toList());
        }
    }

    /**
     * Enrich schedule resource param according to its resource type
     *
     * @param resourceType The schedule resource type
     * @param scheduleResourceParam The schedule resource parameter to enrich
     */
    public void enrichScheduleResourceParam(ScheduleResourceType resourceType,
            ScheduleResourceParam scheduleResourceParam) {
        // A null type is a no-op. Otherwise the param must be the subclass matching the type, or
        // the cast throws ClassCastException.
        if (resourceType == null) {
            return;
        }
        switch (resourceType) {
            case TENANT:
                enrichTenantScheduleResourceParam((TenantScheduleResourceParam) scheduleResourceParam);
                break;
            case DATABASE:
                enrichDatabaseScheduleResourceParam((DatabaseScheduleResourceParam) scheduleResourceParam);
                break;
            case TABLE:
                enrichTableScheduleResourceParam((TableScheduleResourceParam) scheduleResourceParam);
                break;
            default:
                log.warn("Unsupported schedule resource type {} for enrich", resourceType);
                break;
        }
    }

    /**
     * Enrich tenant schedule resource parameter with cluster and tenant names
     */
    public void enrichTenantScheduleResourceParam(TenantScheduleResourceParam param) {
        if (param == null || CollectionUtils.isEmpty(param.getTargets())) {
            return;
        }
        for (TenantScheduleResourceParam.TenantScheduleResourceTarget target : param.getTargets()) {
            // Enrich include targets
            if (CollectionUtils.isNotEmpty(target.getIncludeTargets())) {
                for (TenantScheduleResourceParam.MultiTenantResourceIdentifier includeTarget : target.getIncludeTargets()) {
                    // Enrich cluster
                    enrichClusterInfo(includeTarget.getCluster());
                    // Enrich tenants
                    enrichTenantIdentifiers(includeTarget.getTenants());
                }
            }
            // Enrich exclude targets
            if (CollectionUtils.isNotEmpty(target.getExcludeTargets())) {
                for (TenantScheduleResourceParam.MultiTenantResourceIdentifier excludeTarget : target.getExcludeTargets()) {
                    // Enrich cluster
                    enrichClusterInfo(excludeTarget.getCluster());
                    // Enrich tenants
                    enrichTenantIdentifiers(excludeTarget.getTenants());
                }
            }
        }
    }

    /**
     * Enrich database schedule resource parameter with cluster and tenant names
     */
    public void enrichDatabaseScheduleResourceParam(DatabaseScheduleResourceParam param) {
        if (param == null || CollectionUtils.isEmpty(param.getDatabases())) {
            return;
        }
        for (DatabaseScheduleResourceParam.DatabaseResourceIdentifier database : param.getDatabases()) {
            // Enrich cluster info
            enrichClusterInfo(database.getClusterId(), database::setClusterName, database::setObClusterId);
            // Enrich tenant info
            enrichTenantInfo(database.getTenantId(), database::setTenantName, database::setObTenantId);
        }
    }

    /**
     * Enrich table schedule resource parameter with cluster and tenant names
     */
    public void enrichTableScheduleResourceParam(TableScheduleResourceParam param) {
        if (param == null || CollectionUtils.isEmpty(param.getTables())) {
            return;
        }
        for (TableScheduleResourceParam.MultiTableResourceIdentifier table : param.getTables()) {
            // Enrich cluster info
            enrichClusterInfo(table.getClusterId(), table::setClusterName, table::setObClusterId);
            // Enrich tenant info with cluster matching
            enrichTenantInfoWithCluster(table);
        }
    }

    /**
     * Helper method to enrich cluster information by clusterId
     *
     * @param clusterId The cluster ID to look up
     * @param setClusterName Consumer to set cluster name
     * @param setObClusterId Consumer to set OB cluster ID
     */
    private void enrichClusterInfo(Long clusterId, Consumer<String> setClusterName, Consumer<Long> setObClusterId) {
        // A null result leaves the target fields untouched. This overload does not null-check
        // clusterId itself.
        ObClusterOverviewEntity clusterInfo = cachedQueryHelper.findObCluster(clusterId);
        if (clusterInfo != null) {
            setClusterName.accept(clusterInfo.getName());
            setObClusterId.accept(clusterInfo.getObClusterId());
        }
    }

    /**
     * Helper method to enrich cluster resource identifier
     *
     * @param cluster Cluster resource identifier
     */
    private void enrichClusterInfo(TenantScheduleResourceParam.ClusterResourceIdentifier cluster) {
        // Skipping null ids here keeps identifiers without a cluster from reaching the cache
        // lookup.
        if (cluster == null || cluster.getClusterId() == null) {
            return;
        }
        enrichClusterInfo(cluster.getClusterId(), cluster::setClusterName, cluster::setObClusterId);
    }

    /**
     * Helper method to enrich tenant information by tenantId
     */
    private void enrichTenantInfo(Long tenantId, Consumer<String> setTenantName, Consumer<Long> setObTenantId) {
        if (tenantId == null) {
            return;
        }
        // Lookup failures are logged and swallowed, leaving the name and OB tenant id unset, so
        // enrichment never fails because of a tenant.
        try {
            ObTenantOverview tenantInfo = cachedQueryHelper.findObTenant(tenantId);
            if (tenantInfo != null) {
                setTenantName.accept(tenantInfo.getName());
                setObTenantId.accept(tenantInfo.getObTenantId());
            }
        } catch (Exception e) {
            log.warn("Failed to enrich tenant info, tenantId={}", tenantId, e);
        }
    }

    /**
     * Helper method to enrich tenant identifiers in a list
     */
    private void enrichTenantIdentifiers(List<TenantScheduleResourceParam.TenantResourceIdentifier> tenants) {
        if (CollectionUtils.isEmpty(tenants)) {
            return;
        }
        for (TenantScheduleResourceParam.TenantResourceIdentifier tenant : tenants) {
            enrichTenantInfo(tenant.getTenantId(), tenant::setTenantName, tenant::setObTenantId);
        }
    }

    /**
     * Helper method to enrich tenant info for multi-table identifier with cluster matching
     */
    private void enrichTenantInfoWithCluster(TableScheduleResourceParam.MultiTableResourceIdentifier table) {
        if (table == null || table.getTenantId() == null) {
            return;
        }
        enrichTenantInfo(table.getTenantId(), table::setTenantName, table::setObTenantId);
        // Auto-fill clusterId from tenant if not provided
        if (table.getClusterId() == null) {
            try {
                ObTenantOverview tenantInfo = cachedQueryHelper.findObTenant(table.getTenantId());
                if (tenantInfo != null && tenantInfo.getClusterId() > 0) {
                    table.setClusterId(tenantInfo.getClusterId());
                    // Enrich cluster info for the auto-filled clusterId
                    enrichClusterInfo(table.getClusterId(), table::setClusterName, table::setObClusterId);
                }
            } catch (Exception e) {
                log.warn("Failed to enrich tenant cluster info, tenantId={}", table.getTenantId(), e);
            }
        }
    }

    /**
     * Throws IllegalArgumentException on the first tenant whose recorded cluster differs. For
     * example, tenant 5 in cluster 2 listed under cluster 3 gives "Tenant 5 does not belong to
     * cluster 3, it belongs to cluster 2". Null entries, null ids and tenants the cache cannot
     * find are skipped, not rejected.
     */
    private void validateTenantClusterMatch(TenantScheduleResourceParam.ClusterResourceIdentifier cluster,
            List<TenantScheduleResourceParam.TenantResourceIdentifier> tenants) {
        for (TenantScheduleResourceParam.TenantResourceIdentifier tenant : tenants) {
            if (tenant == null || tenant.getTenantId() == null) {
                continue;
            }
            Long tenantId = tenant.getTenantId();
            ObTenantOverview tenantEntity = cachedQueryHelper.findObTenant(tenantId);
            if (tenantEntity != null) {
                Long tenantClusterId = tenantEntity.getClusterId();
                // Objects.equals means a null cluster id on the identifier mismatches every tenant
                // that is found.
                if (!Objects.equals(cluster.getClusterId(), tenantClusterId)) {
                    throw ExceptionUtils.newException(
                            com.veldevel.ocp.core.exception.IllegalArgumentException.class,
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            String.format("Tenant %d does not belong to cluster %d, it belongs to cluster %d",
                                    tenantId, cluster.getClusterId(), tenantClusterId));
                }
            }
        }
    }

    /**
     * Extract schedule resource type from arguments (non-strict mode).
     * Returns null if resource type doesn't exist or is invalid (does not throw exception).
     *
     * @param arguments Task arguments
     * @return ScheduleResourceType if exists and valid, null otherwise
     */
    public static ScheduleResourceType extractScheduleResourceType(Argument arguments) {
        if (arguments == null) {
            return null;
        }

        // An absent key and an empty string are treated the same and return null.
        String scheduleResourceType = arguments.get(ContextKey.SCHEDULE_RESOURCE_TYPE.getValue());

        if (StringUtils.isNotEmpty(scheduleResourceType)) {
            try {
                // valueOf needs the exact, case-sensitive constant name; "tenant" is invalid,
                // "TENANT" is not.
                return ScheduleResourceType.valueOf(scheduleResourceType);
            } catch (IllegalArgumentException e) {
                // Invalid type value, return null
                log.warn("Invalid schedule resource type: {}", scheduleResourceType);
                return null;
            }
        }
        return null;
    }

    /**
     * Extract schedule resource type from arguments (strict mode).
     * Throws if resource type is invalid; returns null if it doesn't exist.
     *
     * @param arguments Task arguments
     * @return ScheduleResourceType, or null if absent
     */
    public static ScheduleResourceType extractScheduleResourceTypeStrict(Argument arguments) {
        if (arguments == null) {
            return null;
        }

        String scheduleResourceType = arguments.get(ContextKey.SCHEDULE_RESOURCE_TYPE.getValue());

        if (StringUtils.isNotEmpty(scheduleResourceType)) {
            try {
                return ScheduleResourceType.valueOf(scheduleResourceType);
            } catch (IllegalArgumentException e) {
                throw ExceptionUtils.newException(
                        ErrorCodes.SCHEDULE_TASK_RESOURCE_TYPE_INVALID,
                        scheduleResourceType
                );
            }
        }
        return null;
    }

    /**
     * Extract schedule resource param from arguments (non-strict mode).
     * Returns null if resource param doesn't exist or parsing fails (does not throw exception).
     *
     * @param arguments Task arguments
     * @return ScheduleResourceParam if exists and parsing succeeds, null otherwise
     */
    public static ScheduleResourceParam extractScheduleResourceParam(Argument arguments) {
        if (arguments == null) {
            return null;
        }

        // The non-strict type lookup is used, so an invalid type becomes null, and parse then
        // returns null instead of failing.
        ScheduleResourceType scheduleResourceType = extractScheduleResourceType(arguments);
        String scheduleResourceParamJson = arguments.get(ContextKey.SCHEDULE_RESOURCE_PARAM.getValue());

        if (StringUtils.isNotEmpty(scheduleResourceParamJson)) {
            try {
                return ScheduleResourceParamParser.parse(scheduleResourceType, scheduleResourceParamJson);
            } catch (Exception e) {
                // Parsing failed, return null
                log.warn("Failed to parse schedule resource param: {}", scheduleResourceParamJson, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Extract schedule resource param from arguments (strict mode).
     * Throws if the resource type is invalid or parsing fails; returns null if the param doesn't exist.
     *
     * @param arguments Task arguments
     * @return ScheduleResourceParam, or null if absent
     */
    public static ScheduleResourceParam extractScheduleResourceParamStrict(Argument arguments) {
        if (arguments == null) {
            return null;
        }

        // An invalid type throws here, before the JSON is read. An absent type still passes
        // through as null.
        ScheduleResourceType scheduleResourceType = extractScheduleResourceTypeStrict(arguments);
        String scheduleResourceParamJson = arguments.get(ContextKey.SCHEDULE_RESOURCE_PARAM.getValue());

        if (StringUtils.isNotEmpty(scheduleResourceParamJson)) {
            try {
                // parse logs and returns null on a null type or on its own JSON failures. In those
                // cases this returns null rather than throwing, and the catch only sees exceptions
                // that escape parse.
                return ScheduleResourceParamParser.parse(scheduleResourceType, scheduleResourceParamJson);
            } catch (Exception e) {
                throw ExceptionUtils.newException(
                        ErrorCodes.SCHEDULE_TASK_RESOURCE_PARAM_PARSE_FAILED,
                        scheduleResourceParamJson
                );
            }
        }
        return null;
    }

    /**
     * Extract schedule template params from task arguments (non-strict mode).
     * Returns null if params don't exist or parsing fails (does not throw exception).
     *
     * @param arguments Task arguments
     * @return Map of template params if exists and parsing succeeds, null otherwise
     */
    public static Map<String, Object> extractScheduleTemplateParams(Argument arguments) {
        if (arguments == null) {
            return null;
        }
        
        String templateParamJson = arguments.get(ContextKey.SCHEDULE_TEMPLATE_PARAM.getValue());
        if (StringUtils.isNotEmpty(templateParamJson)) {
            try {
                // The map is untyped; value types are whatever the JSON library produces for each
                // field.
                return JsonUtils.fromJsonToType(templateParamJson, Map.class);
            } catch (Exception e) {
                log.warn("Failed to parse schedule template params: {}", templateParamJson, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Extract schedule template params from task arguments (strict mode).
     * Throws if parsing fails; returns null if params don't exist.
     *
     * @param arguments Task arguments
     * @return Map of template params, or null if absent
     */
    public static Map<String, Object> extractScheduleTemplateParamsStrict(Argument arguments) {
        if (arguments == null) {
            return null;
        }
        
        String templateParamJson = arguments.get(ContextKey.SCHEDULE_TEMPLATE_PARAM.getValue());
        if (StringUtils.isNotEmpty(templateParamJson)) {
            try {
                // Only a parse failure throws. An absent or empty value returns null, as in the
                // non-strict variant.
                return JsonUtils.fromJsonToType(templateParamJson, Map.class);
            } catch (Exception e) {
                throw ExceptionUtils.newException(
                        ErrorCodes.SCHEDULE_TASK_TEMPLATE_PARAM_PARSE_FAILED,
                        templateParamJson
                );
            }
        }
        return null;
    }
}
