/*
 * Converts between stored rate-limit policy rows, runtime policy objects and the policy info
 * model. Window length lives in one integer column. For FIXED_WINDOW rows it is resolved through
 * FixedWindowLength; for FIXED_CONFIG_WINDOW rows it is treated as a number of seconds.
 * convertToPolicyEntity builds rows for writing, and the other two methods read rows.
 */
package com.veldevel.ocp.service.iam.ratelimit.util;

import com.veldevel.ocp.core.metadb.dao.ratelimit.entity.RateLimitPolicyEntity;
import com.veldevel.ocp.service.iam.ratelimit.enums.FixedWindowLength;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitObjectType;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitPolicyType;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicyInfo;
import com.veldevel.ocp.service.iam.ratelimit.service.AbstractPolicy;
import com.veldevel.ocp.service.iam.ratelimit.service.FixedConfigWindowPolicy;
import com.veldevel.ocp.service.iam.ratelimit.service.FixedWindowPolicy;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RateLimitDataConverter {
    /**
     * A row whose policy type is neither FIXED_WINDOW nor FIXED_CONFIG_WINDOW maps to null and is
     * filtered out, so the result can be shorter than the input.
     */
    public static List<AbstractPolicy> convertToFixedWindowPolicies(List<RateLimitPolicyEntity> entities) {
        return entities.stream().map(entity -> {
            String policyType = entity.getPolicyType();
            if (RateLimitPolicyType.FIXED_WINDOW.getName().equals(policyType)) {
                // The stored length goes through FixedWindowLength.of here, while the
                // config-window policy below receives the raw integer.
                return new FixedWindowPolicy(entity.getId(), RateLimitObjectType.of(entity.getObjectType()),
                        entity.getObjectId(), entity.getResourceType(),
                        FixedWindowLength.of(entity.getFixedWindowLength()),
                        entity.getFixedWindowLimit());
            } else if (RateLimitPolicyType.FIXED_CONFIG_WINDOW.getName().equals(policyType)) {
                return new FixedConfigWindowPolicy(entity.getId(), RateLimitObjectType.of(entity.getObjectType()),
                        entity.getObjectId(), entity.getResourceType(), entity.getFixedWindowLength(),
                        entity.getFixedWindowLimit());
            } else {
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Every row yields one info whatever its policy type, so rows of other types keep the stored
     * length as seconds.
     */
    public static List<RateLimitPolicyInfo> convertToRateLimitPolicyInfos(List<RateLimitPolicyEntity> policyEntities) {
        return policyEntities.stream().map(policyEntity -> {
            // A FIXED_WINDOW length is one of FixedWindowLength; a FIXED_CONFIG_WINDOW one is seconds.
            long fixedWindowIntervalValue = policyEntity.getFixedWindowLength();
            TimeUnit fixedWindowIntervalUnit = TimeUnit.SECONDS;
            if (RateLimitPolicyType.FIXED_WINDOW.getName().equals(policyEntity.getPolicyType())) {
                FixedWindowLength windowLength = FixedWindowLength.of(policyEntity.getFixedWindowLength());
                fixedWindowIntervalUnit = windowLength.getTimeUnit();
                fixedWindowIntervalValue = windowLength.getValue();
            }
            return new RateLimitPolicyInfo(
                    policyEntity.getId(),
                    policyEntity.getPolicyType(),
                    policyEntity.getResourceType(),
                    fixedWindowIntervalUnit,
                    fixedWindowIntervalValue,
                    policyEntity.getFixedWindowLimit());
        }).collect(Collectors.toList());
    }

    public static RateLimitPolicyEntity convertToPolicyEntity(RateLimitObjectType objectType, String objectId,
            RateLimitPolicyInfo policyInfo) {

        RateLimitPolicyEntity policyEntity = new RateLimitPolicyEntity();
        RateLimitPolicyType policyType = RateLimitPolicyType.of(policyInfo.getPolicyType());
        // Math.toIntExact throws ArithmeticException when the interval value is outside int range,
        // before the policy type is checked.
        int fixedWindowLength = Math.toIntExact(policyInfo.getFixedWindowIntervalValue());
        // For fixed-window types the value and unit are mapped to a FixedWindowLength and stored
        // as its length in seconds. For other types the raw value is stored and the unit is
        // ignored.
        if (RateLimitPolicyType.isFixedWindowPolicy(policyType)) {
            FixedWindowLength windowLength = FixedWindowLength.of(policyInfo.getFixedWindowIntervalValue(),
                    policyInfo.getFixedWindowIntervalUnit());
            fixedWindowLength = windowLength.getWindowLengthInSeconds();
        }

        // The object type and id come from the caller rather than from the info, and the entity's
        // own id is not set here.
        policyEntity.setObjectType(objectType.getName());
        policyEntity.setObjectId(objectId);
        policyEntity.setResourceType(policyInfo.getResourceType());
        policyEntity.setPolicyType(policyType.getName());
        policyEntity.setFixedWindowLength(fixedWindowLength);
        policyEntity.setFixedWindowLimit(policyInfo.getFixedWindowLimit());

        return policyEntity;
    }

}
