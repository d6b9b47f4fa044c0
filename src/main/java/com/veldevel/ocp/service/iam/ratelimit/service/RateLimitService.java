/*
 * Decides whether a request may proceed under rate-limit policies held in an in-memory counter,
 * and rebuilds that counter from stored policies. ObStack resource types are limited per object
 * and resource type, and a fixed-window policy built from property settings is added on first use.
 * Other requests are matched by URL to resource names and limited per user and per client IP when
 * those switches are on, always checking a per-target global policy first. When several checks
 * apply, one result is picked: the smallest remaining quota if all pass, else the longest reset
 * among denials.
 */
package com.veldevel.ocp.service.iam.ratelimit.service;

import com.google.common.collect.ImmutableList;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.metadb.dao.ratelimit.entity.RateLimitPolicyEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitObjectType;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitPolicyType;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitRefreshSource;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitResourceType;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicyInfo;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicyKey;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitResource;
import com.veldevel.ocp.service.iam.ratelimit.request.RateLimitContext;
import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;
import com.veldevel.ocp.service.iam.ratelimit.util.RateLimitCounter;
import com.veldevel.ocp.service.iam.ratelimit.util.RateLimitDataConverter;
import com.veldevel.ocp.service.iam.ratelimit.util.RateLimitResourceHolder;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class RateLimitService {

    @Autowired
    protected RateLimitResourceHolder resourceHolder;

    @Autowired
    protected Environment environment;

    @Autowired
    protected RateLimitPolicyService rateLimitPolicyService;

    @Autowired
    protected PropertyManager propertyManager;

    @Autowired
    private HostDaoManager hostDaoManager;

    /**
     * Read through Environment and parsed with Boolean.parseBoolean, so a missing property or any
     * value other than "true" leaves per-user limiting off; the IP key below works the same way.
     */
    protected static final String RATE_LIMIT_ON_USER_KEY = "ocp.iam.rate-limit.on-user.enabled";

    protected static final String RATE_LIMIT_ON_IP_KEY = "ocp.iam.rate-limit.on-ip.enabled";

    /**
     * Holds every active policy, keyed by object type, target id and resource type; it is filled
     * by refresh and by addRateLimitPolicy, and each acquire path reads it.
     */
    private RateLimitCounter rateLimitCounter;

    /**
     * Returns a single result even when both switches are off: the empty list passes allMatch,
     * filters to nothing and yields a no-restriction result.
     */
    public RateLimitResult acquire(RateLimitContext rateLimitContext) {
        String resourceType = rateLimitContext.getResourceType();
        if (RateLimitResourceType.isObStackResourceType(resourceType)) {
            return acquireOnObStackServiceResources(rateLimitContext);
        }

        String url = rateLimitContext.getRequestUrl();
        // Only the resource names are kept; each one becomes the resource-type part of a counter
        // key in acquireOnResources.
        List<RateLimitResource> rateLimitResources = resourceHolder.match(url);
        List<String> resourceNames = rateLimitResources.stream()
                .map(RateLimitResource::getName).collect(Collectors.toList());

        List<RateLimitResult> results = new ArrayList<>();
        boolean rateLimitOnUser = Boolean.parseBoolean(environment.getProperty(RATE_LIMIT_ON_USER_KEY));
        if (rateLimitOnUser) {
            String objectType = RateLimitObjectType.USER.getName();
            String targetId = String.valueOf(rateLimitContext.getUserId());
            RateLimitResult result = acquireOnResources(objectType, targetId, resourceNames);
            results.add(result);
        }

        boolean rateLimitOnIp = Boolean.parseBoolean(environment.getProperty(RATE_LIMIT_ON_IP_KEY));
        if (rateLimitOnIp) {
            String objectType = RateLimitObjectType.CLIENT_IP.getName();
            String targetId = rateLimitContext.getClientIp();
            RateLimitResult result = acquireOnResources(objectType, targetId, resourceNames);
            results.add(result);
        }
        RateLimitResult result = selectRateLimitResult(results);
        log.debug("Rate limit on:{}, result:{}", rateLimitContext, result);
        return result;
    }

    /**
     *  1.开关关闭时，无限制；
     *  2.开关打开.且未添加限流策略，自动添加
     *  3.限流器不存在，无限制
     *  4.限流器存在，自动限流
     */
    private RateLimitResult acquireOnObStackServiceResources(RateLimitContext rateLimitContext) {

        String objectId = rateLimitContext.getObjectId();
        String objectType = rateLimitContext.getObjectType();
        String resourceType = rateLimitContext.getResourceType();

        // All three settings come from one property map; enable is true only when its value is
        // exactly 1, and missing keys fall back to 0, 600 seconds and 1 request.
        boolean enable = obstackServiceEnable();
        int fixWindowSeconds = obstackServiceFixWindowSeconds();
        int threshold = obstackServiceFixWindowThreshold();
        if (!enable) {
            return RateLimitResult.noRestrictionResult();
        }

        // Without a policy for this exact object and resource type, one is built from the current
        // settings, so with the defaults a single call is allowed per 600-second window.
        if (!hasRateLimitPolicy(objectType, objectId, resourceType)) {
            RateLimitPolicyInfo info = new RateLimitPolicyInfo();
            info.setFixedWindowIntervalValue(fixWindowSeconds);
            info.setFixedWindowIntervalUnit(TimeUnit.SECONDS);
            info.setFixedWindowLimit(threshold);
            info.setPolicyType(RateLimitPolicyType.FIXED_CONFIG_WINDOW.getName());
            info.setResourceType(resourceType);
            addRateLimitPolicy(rateLimitContext, info);
        }

        RateLimitResult rateLimitResult = acquireOnSingleResource(objectType, objectId, resourceType);
        if (rateLimitResult == null) {
            // 无限流器
            return RateLimitResult.noRestrictionResult();
        }
        return rateLimitResult;
    }

    /**
     * Synchronized, and the check is repeated under the lock, so two first requests for the same
     * key that both pass the unsynchronized check in the caller store and register only one
     * policy.
     */
    private synchronized void addRateLimitPolicy(RateLimitContext rateLimitContext, RateLimitPolicyInfo info) {
        String resourceType = rateLimitContext.getResourceType();
        String objectType = rateLimitContext.getObjectType();
        String objectId = rateLimitContext.getObjectId();

        if (hasRateLimitPolicy(objectType, objectId, resourceType)) {
            return;
        }

        RateLimitObjectType rateLimitObjectType = RateLimitObjectType.of(objectType);
        // The policy is stored first; the counter entry below is then built from the same info and
        // registered under this key.
        rateLimitPolicyService.addRateLimitPolicy(rateLimitObjectType, objectId, ImmutableList.of(info));

        RateLimitPolicyKey key = new RateLimitPolicyKey(rateLimitObjectType, objectId, resourceType);
        AbstractPolicy policy = new FixedConfigWindowPolicy(info.getId(), rateLimitObjectType, objectId, resourceType,
                info.getFixedWindowIntervalValue(), info.getFixedWindowLimit());

        rateLimitCounter.refresh(key, ImmutableList.of(policy));
    }

    private boolean obstackServiceEnable() {
        // The map value is cast to Integer, so a setting stored as another type fails here with a
        // ClassCastException instead of falling back to the default.
        return (Integer) propertyManager.getRateLimitResourceObstackServiceConfig().getOrDefault("enable", 0) == 1;
    }

    private int obstackServiceFixWindowSeconds() {
        return (Integer) propertyManager.getRateLimitResourceObstackServiceConfig().getOrDefault("fixWindowSeconds", 600);
    }

    private int obstackServiceFixWindowThreshold() {
        return (Integer) propertyManager.getRateLimitResourceObstackServiceConfig().getOrDefault("fixWindowThreshold", 1);
    }

    /**
     * A target with no global policy is unlimited on every resource, and a denial on the global
     * policy returns at once, before any per-resource counter is acquired.
     */
    private RateLimitResult acquireOnResources(String objectType, String targetId, List<String> resourceNames) {
        List<RateLimitResult> resultList = new ArrayList<>();

        if (!hasRateLimitPolicy(objectType, targetId)) {
            log.debug("No restrictions on:{}, {}, {}", objectType, targetId, resourceNames);
            return RateLimitResult.noRestrictionResult();
        }

        // 全局策略
        RateLimitResult rateLimitResultOnGlobal = acquireOnSingleResource(objectType, targetId, "global");
        if (rateLimitResultOnGlobal == null) {
            log.debug("No global rate limit policy:{}, {}", objectType, targetId);
            return RateLimitResult.noRestrictionResult();
        }

        if (!rateLimitResultOnGlobal.isAuthorized()) {
            return rateLimitResultOnGlobal;
        }

        resultList.add(rateLimitResultOnGlobal);

        // The global resource is skipped because it was already acquired above; results that hit
        // no policy are dropped so they cannot win the selection.
        resourceNames.stream()
                .filter(resourceType -> !resourceType.equals("global"))
                .forEach(resourceType -> {
                    RateLimitResult rateLimitResult = acquireOnSingleResource(objectType, targetId, resourceType);
                    if (rateLimitResult.isHitPolicies()) {
                        resultList.add(rateLimitResult);
                    }
                });

        return selectRateLimitResult(resultList);
    }

    /**
     * Several policies can share one key, so the counter returns a list and the same selection
     * reduces it to one result.
     */
    private RateLimitResult acquireOnSingleResource(String objectType, String targetId, String resourceType) {
        RateLimitPolicyKey key = new RateLimitPolicyKey(RateLimitObjectType.of(objectType),
                targetId, resourceType);
        return selectRateLimitResult(rateLimitCounter.acquire(key));
    }

    /**
     * If all are success, select the result that has minimum remaining;<br/>
     * otherwise, select the result that has maximum reset value;<br/>
     * otherwise, return result without limit.
     * @param resultList RateLimitResult list.
     * @return Selected one RateLimitResult.
     */
    private static RateLimitResult selectRateLimitResult(List<RateLimitResult> resultList) {
        // Example: passing results with remaining 5 and 2 give the one with 2, and denials with
        // reset 30 and 60 give the one with 60. An empty list, or passing results that hit no
        // policy, gives a no-restriction result.
        boolean success = resultList.stream().allMatch(RateLimitResult::isAuthorized);

        if (success) {
            resultList = resultList.stream()
                    .filter(RateLimitResult::isHitPolicies)
                    .collect(Collectors.toList());
            resultList.sort(Comparator.comparingInt(RateLimitResult::getRemaining));
        } else {
            resultList = resultList.stream()
                    .filter(rateLimitResult -> !rateLimitResult.isAuthorized())
                    .sorted(Comparator.comparingInt(RateLimitResult::getReset).reversed())
                    .collect(Collectors.toList());
        }

        return resultList.isEmpty() ? RateLimitResult.noRestrictionResult() : resultList.get(0);
    }

    @PostConstruct
    public void init() {
        // Every other method reads this field, so none of them may run before Spring calls this
        // after injection.
        this.rateLimitCounter = new RateLimitCounter();
    }

    /**
     * FIXED_WINDOW policies are always reloaded. FIXED_CONFIG_WINDOW ones are reloaded only when
     * the call comes from the inner task and the ObStack setting is enabled, and only then is the
     * database reconciled against the settings.
     */
    public void refresh(RateLimitRefreshSource source) {
        Set<String> policyTypeSet = new HashSet<>();
        policyTypeSet.add(RateLimitPolicyType.FIXED_WINDOW.getName());
        if (source == RateLimitRefreshSource.INNER_TASK
                && obstackServiceEnable()) {
            policyTypeSet.add(RateLimitPolicyType.FIXED_CONFIG_WINDOW.getName());
        }
        List<RateLimitPolicyEntity> policyEntityList = rateLimitPolicyService.getAllPoliciesFromTypes(policyTypeSet);
        if (policyTypeSet.contains(RateLimitPolicyType.FIXED_CONFIG_WINDOW.getName())) {
            Map<String, RateLimitPolicyInfo> resourceTypePolicyConfigMap = buildRefreshPolicyConfigMap();
            policyEntityList = checkAndRefreshDB(policyEntityList, resourceTypePolicyConfigMap);
        }
        List<AbstractPolicy> allPolicies = RateLimitDataConverter.convertToFixedWindowPolicies(policyEntityList);
        // Policies are grouped by object type, object id and resource type, the same keys the
        // acquire paths build.
        Map<RateLimitPolicyKey, List<AbstractPolicy>> policyMap = allPolicies.stream().collect(
                Collectors.groupingBy(
                        policy -> new RateLimitPolicyKey(policy.getObjectType(), policy.getObjectId(), policy.getResourceType())));
        rateLimitCounter.refresh(policyMap);
    }

    /**
     * obstack.service 资源，刷新时，需要判断限流器配置是否变更
     */
    private List<RateLimitPolicyEntity> checkAndRefreshDB(List<RateLimitPolicyEntity> allPolicies,
                                                          Map<String, RateLimitPolicyInfo> resourceTypePolicyConfigMap) {
        List<RateLimitPolicyEntity> resultList = new ArrayList<>();
        List<Long> refreshIdsList = new ArrayList<>();
        // All host ids are loaded once and checked against each host-bound policy in the loop.
        List<Long> hostIds = hostDaoManager.findAllIds();
        List<Long> needDeleteIds = new ArrayList<>();

        for (RateLimitPolicyEntity policy : allPolicies) {
            String resourceType = policy.getResourceType();
            if (RateLimitResourceType.isObStackResourceType(resourceType)) {
                processObstackResource(policy, resultList, needDeleteIds, hostIds, resourceTypePolicyConfigMap, refreshIdsList);
            } else {
                resultList.add(policy);
            }
        }
        log.info("checkAndRefreshDB needDeleteIds:{}, refreshIdsList:{}", needDeleteIds, refreshIdsList);
        // Changed policies are deleted along with those whose host is gone; neither kind is in the
        // returned list, so neither reaches the counter from this refresh.
        needDeleteIds.addAll(refreshIdsList);
        if (CollectionUtils.isNotEmpty(needDeleteIds)) {
            rateLimitPolicyService.removeAllPolicyByIds(needDeleteIds);
        }
        return resultList;
    }

    private void processObstackResource(RateLimitPolicyEntity policy, List<RateLimitPolicyEntity> resultList, List<Long> needDeleteIds,
                                        List<Long> hostIds, Map<String, RateLimitPolicyInfo> resourceTypePolicyConfigMap,
                                        List<Long> refreshIdsList) {
        String objectType = policy.getObjectType();
        // Only HOST_ID targets are reconciled; ObStack policies on other object types pass through
        // unchanged.
        if (!RateLimitObjectType.HOST_ID.getName().equals(objectType)) {
            resultList.add(policy);
            return;
        }

        // 判断hostId是否无效
        Pair<Boolean, Long> invalidPair = checkHostIdIsInvalid(policy, hostIds);
        if (BooleanUtils.isTrue(invalidPair.getLeft())) {
            needDeleteIds.add(policy.getId());
            return;
        }

        String resourceType = policy.getResourceType();

        // With no settings for this resource type, the policy is neither kept nor deleted, so it
        // is left out of this refresh.
        RateLimitPolicyInfo policyInfo = resourceTypePolicyConfigMap.getOrDefault(resourceType, null);
        if (policyInfo == null) {
            return;
        }
        int fixedWindowLimit = policyInfo.getFixedWindowLimit();
        long fixedWindowIntervalValue = policyInfo.getFixedWindowIntervalValue();
        // Example: settings of 600 seconds and limit 1 keep a stored policy with length 600 and
        // limit 1, while a stored length of 300 queues its id for deletion.
        if (fixedWindowLimit == policy.getFixedWindowLimit() && fixedWindowIntervalValue == policy.getFixedWindowLength()) {
            resultList.add(policy);
        } else {
            policy.setFixedWindowLimit(fixedWindowLimit);
            policy.setFixedWindowLength((int) fixedWindowIntervalValue);
            refreshIdsList.add(policy.getId());
        }
    }

    /**
     * Returns whether the policy's host is gone, with the parsed id when it is. Example: object id
     * "99" with host ids [7, 42] gives (true, 99), "42" gives (false, null), and a non-numeric id
     * is never treated as gone.
     */
    private Pair<Boolean, Long> checkHostIdIsInvalid(RateLimitPolicyEntity policy, List<Long> hostIds) {
        String objectId = policy.getObjectId();
        if (!NumberUtils.isDigits(objectId)) {
            return Pair.of(false, null);
        }
        long targetId = NumberUtils.toLong(objectId);
        if (hostIds.contains(targetId)) {
            return Pair.of(false, null);
        }
        return Pair.of(true, targetId);
    }

    private Map<String, RateLimitPolicyInfo> buildRefreshPolicyConfigMap() {
        Map<String, RateLimitPolicyInfo> policyConfigMap = new HashMap<>();
        // Keyed by the enum constant's name, so only policies whose resource type string equals
        // that name find settings in processObstackResource.
        String resourceType = RateLimitResourceType.OBSTACK_SERVICE.name();
        boolean enable = obstackServiceEnable();
        // Disabled settings give an empty map, which makes processObstackResource leave out every
        // host-bound ObStack policy whose host still exists.
        if (!enable) {
            return policyConfigMap;
        }
        int windowSeconds = obstackServiceFixWindowSeconds();
        int threshold = obstackServiceFixWindowThreshold();
        RateLimitPolicyInfo info = new RateLimitPolicyInfo();
        info.setFixedWindowLimit(threshold);
        info.setFixedWindowIntervalValue(windowSeconds);
        info.setFixedWindowIntervalUnit(TimeUnit.SECONDS);
        policyConfigMap.put(resourceType, info);
        return policyConfigMap;
    }

    public void clear() {
        rateLimitCounter.clear();
    }

    /**
     * The two-argument form checks the global resource, which acquireOnResources treats as the
     * gate for all of a target's limits.
     */
    private boolean hasRateLimitPolicy(String objectType, String targetId) {
        return hasRateLimitPolicy(objectType, targetId, "global");
    }

    private boolean hasRateLimitPolicy(String objectType, String targetId, String resourceType) {
        RateLimitPolicyKey key = new RateLimitPolicyKey(RateLimitObjectType.of(objectType), targetId, resourceType);
        return rateLimitCounter.hasKey(key);
    }

}
