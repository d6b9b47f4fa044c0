/*
 * Reads and writes rate-limit policy records through the policy DAO and turns them into model
 * objects with RateLimitDataConverter. Policies are looked up per object type and id, or by policy
 * type, with the two fixed-window kinds fetched together. Adding policies validates each one
 * before inserting it, all inside one transaction. For FIXED_WINDOW, validation checks the
 * resource type against RateLimitResourceHolder and the limit; for FIXED_CONFIG_WINDOW, it checks
 * only the limit.
 */
package com.veldevel.ocp.service.iam.ratelimit.service;

import com.google.common.collect.ImmutableSet;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.dao.ratelimit.dao.RateLimitPolicyDao;
import com.veldevel.ocp.core.metadb.dao.ratelimit.entity.RateLimitPolicyEntity;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitObjectType;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitPolicyType;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitInfo;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicyInfo;
import com.veldevel.ocp.service.iam.ratelimit.util.RateLimitDataConverter;
import com.veldevel.ocp.service.iam.ratelimit.util.RateLimitResourceHolder;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class RateLimitPolicyService {

    @Autowired
    private RateLimitPolicyDao rateLimitPolicyDao;
    /**
     * Source of the resource types that FIXED_WINDOW policies may name.
     */
    @Autowired
    private RateLimitResourceHolder rateLimitResourceHolder;

    /**
     * Rejects an empty object type or id with its own error code before any query runs.
     */
    public RateLimitInfo getRateLimitInfo(String objectType, String objectId) {
        if (StringUtils.isEmpty(objectType)) {
            throw new IllegalArgumentException(ErrorCodes.IAM_RATE_LIMIT_EMPTY_OBJECT_TYPE);
        }
        if (StringUtils.isEmpty(objectId)) {
            throw new IllegalArgumentException(ErrorCodes.IAM_RATE_LIMIT_EMPTY_OBJECT_ID);
        }
        List<RateLimitPolicyEntity> policyEntities = rateLimitPolicyDao
                .listPoliciesByObjectTypeAndId(objectType, objectId);
        return new RateLimitInfo(RateLimitDataConverter.convertToRateLimitPolicyInfos(policyEntities));
    }

    /**
     * Loads FIXED_WINDOW and FIXED_CONFIG_WINDOW policies in one query, and the converter turns
     * both kinds into fixed-window policy objects.
     */
    public List<AbstractPolicy> getAllFixedWindowPolicies() {
        List<RateLimitPolicyEntity> policyEntities = rateLimitPolicyDao
                .getAllPoliciesByPolicyTypes(ImmutableSet.of(RateLimitPolicyType.FIXED_WINDOW.getName(), RateLimitPolicyType.FIXED_CONFIG_WINDOW.getName()));
        return RateLimitDataConverter.convertToFixedWindowPolicies(policyEntities);
    }

    public List<RateLimitPolicyEntity> getAllPoliciesFromTypes(Set<String> policyTypeSet) {
        return rateLimitPolicyDao.getAllPoliciesByPolicyTypes(policyTypeSet);
    }

    /**
     * Checks and inserts policies one by one in list order; with rollbackFor Exception, a failure
     * on the third policy also undoes the inserts of the first two, checked exceptions included.
     */
    @Transactional(rollbackFor = Exception.class)
    public void addRateLimitPolicy(RateLimitObjectType objectType, String objectId,
                                   List<RateLimitPolicyInfo> policies) {
        policies.forEach(policyInfo -> {
            checkParams(policyInfo);
            RateLimitPolicyEntity entity = RateLimitDataConverter.convertToPolicyEntity(objectType, objectId,
                    policyInfo);
            rateLimitPolicyDao.addPolicy(entity);
        });
    }

    /**
     * Deletes every policy of the object, keyed by the enum's name string.
     */
    public void removeAllPolicyByObject(RateLimitObjectType objectType, String objectId) {
        rateLimitPolicyDao.removeAllPolicyByObject(objectType.getName(), objectId);
    }

    /**
     * Only the two fixed-window types are checked, and any other type passes unchecked. A
     * FIXED_WINDOW policy with a known resource but a limit of 0 or -5 fails with
     * IAM_RATE_LIMIT_ILLEGAL_LIMIT.
     */
    private void checkParams(RateLimitPolicyInfo policyInfo) {
        if (RateLimitPolicyType.FIXED_WINDOW.equals(RateLimitPolicyType.of(policyInfo.getPolicyType()))) {
            String resourceType = policyInfo.getResourceType();
            if (!rateLimitResourceHolder.containsResource(resourceType)) {
                log.warn("Unknown rate limit resource:{}", resourceType);
                throw new IllegalArgumentException(ErrorCodes.IAM_RATE_LIMIT_RESOURCE_UNSUPPORTED, resourceType);
            }
            int fixedWindowLimit = policyInfo.getFixedWindowLimit();
            if (fixedWindowLimit <= 0) {
                log.warn("Rate limit threshold should greater than 0, actual:{}", fixedWindowLimit);
                throw new IllegalArgumentException(ErrorCodes.IAM_RATE_LIMIT_ILLEGAL_LIMIT, fixedWindowLimit);
            }
        } else if (RateLimitPolicyType.FIXED_CONFIG_WINDOW.equals(RateLimitPolicyType.of(policyInfo.getPolicyType()))) {
            int fixedWindowLimit = policyInfo.getFixedWindowLimit();
            if (fixedWindowLimit <= 0) {
                log.warn("Rate limit threshold should greater than 0, actual:{}", fixedWindowLimit);
                throw new IllegalArgumentException(ErrorCodes.IAM_RATE_LIMIT_ILLEGAL_LIMIT, fixedWindowLimit);
            }
        }
    }

    /**
     * Deletes the policies with the given ids in a single DAO call.
     */
    public void removeAllPolicyByIds(List<Long> needDeleteIds) {
        rateLimitPolicyDao.removeAllPolicyByIds(needDeleteIds);
    }
}
