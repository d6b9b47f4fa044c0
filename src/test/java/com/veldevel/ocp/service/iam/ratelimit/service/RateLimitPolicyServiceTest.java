/*
 * Adds rate-limit policies through RateLimitPolicyService, reads them back with getRateLimitInfo
 * using the object type's name as a string, and removes them per object. One test shows that a
 * fixed window and a config window are stored with the limit, unit and interval they were given.
 * The other shows that an unknown resource type or a zero limit is refused with an exception.
 */
package com.veldevel.ocp.service.iam.ratelimit.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitObjectType;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitInfo;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicyInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class RateLimitPolicyServiceTest {

    @Autowired
    private RateLimitPolicyService rateLimitPolicyService;

    /**
     * Builds a FIXED_WINDOW policy of one minute with the given resource type and limit.
     */
    private static RateLimitPolicyInfo policy(String resource, int limit) {
        return RateLimitPolicyInfo.builder().policyType("FIXED_WINDOW").resourceType(resource)
                .fixedWindowIntervalUnit(TimeUnit.MINUTES).fixedWindowIntervalValue(1).fixedWindowLimit(limit)
                .build();
    }

    @Test
    void addListRemove() {
        // A random nine-digit id keeps this object's policies apart from any left by other tests.
        String userId = RandomStringUtils.randomNumeric(9);
        rateLimitPolicyService.addRateLimitPolicy(RateLimitObjectType.USER, userId, List.of(policy("global", 5)));

        RateLimitInfo info = rateLimitPolicyService.getRateLimitInfo("USER", userId);
        assertEquals(1, info.getPolicies().size());
        assertEquals(5, info.getPolicies().get(0).getFixedWindowLimit());
        assertEquals(TimeUnit.MINUTES, info.getPolicies().get(0).getFixedWindowIntervalUnit());

        rateLimitPolicyService.removeAllPolicyByObject(RateLimitObjectType.USER, userId);
        // After removeAllPolicyByObject the info still comes back, with an empty policy list.
        assertTrue(rateLimitPolicyService.getRateLimitInfo("USER", userId).getPolicies().isEmpty());

        // The same random id serves as the HOST_ID object key, here with a FIXED_CONFIG_WINDOW of
        // 600 seconds and a limit of 1.
        rateLimitPolicyService.addRateLimitPolicy(RateLimitObjectType.HOST_ID, userId, List.of(RateLimitPolicyInfo
                .builder().policyType("FIXED_CONFIG_WINDOW").resourceType("OBSTACK_SERVICE")
                .fixedWindowIntervalUnit(TimeUnit.SECONDS).fixedWindowIntervalValue(600).fixedWindowLimit(1).build()));
        RateLimitPolicyInfo configWindow = rateLimitPolicyService.getRateLimitInfo("HOST_ID", userId).getPolicies().get(0);
        // The interval comes back as 600 in SECONDS, not converted to another unit.
        assertEquals(600, configWindow.getFixedWindowIntervalValue());
        assertEquals(TimeUnit.SECONDS, configWindow.getFixedWindowIntervalUnit());
        rateLimitPolicyService.removeAllPolicyByObject(RateLimitObjectType.HOST_ID, userId);
    }

    @Test
    void unknownResourceAndBadLimitAreRefused() {
        // Any RuntimeException satisfies these checks, so they do not pin down which exception
        // type is thrown.
        assertThrows(RuntimeException.class, () -> rateLimitPolicyService
                .addRateLimitPolicy(RateLimitObjectType.USER, "1", List.of(policy("no-such-resource", 5))));
        assertThrows(RuntimeException.class, () -> rateLimitPolicyService
                .addRateLimitPolicy(RateLimitObjectType.USER, "1", List.of(policy("global", 0))));
    }
}
