/*
 * Gives one random user and one random client address each a fixed-window policy of two requests
 * per minute, then reloads the facade with refresh. The third acquire is refused both for the user
 * and for the address. Random keys keep this test's counters apart from other runs. Both
 * rate-limit switches are turned on for each test through a property source placed first, and that
 * source is removed afterwards.
 */
package com.veldevel.ocp.service.iam.ratelimit.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.service.facade.RateLimitFacadeService;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitObjectType;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitRefreshSource;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicyInfo;
import com.veldevel.ocp.service.iam.ratelimit.request.RateLimitContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

@SpringBootTest
class RateLimitFacadeServiceTest {

    private static final String SWITCHES = "rateLimitFacadeServiceTest";

    @Autowired
    private RateLimitFacadeService rateLimitFacadeService;
    @Autowired
    private RateLimitPolicyService rateLimitPolicyService;
    @Autowired
    private ConfigurableEnvironment environment;

    @BeforeEach
    void switchOn() {
        // addFirst gives these two entries precedence over every other property source in the
        // environment.
        environment.getPropertySources().addFirst(new MapPropertySource(SWITCHES, Map.of(
                "ocp.iam.rate-limit.on-user.enabled", "true", "ocp.iam.rate-limit.on-ip.enabled", "true")));
    }

    @AfterEach
    void switchOff() {
        // Removing the source by its name undoes switchOn, so later tests see the normal settings.
        environment.getPropertySources().remove(SWITCHES);
    }

    /**
     * A one-minute window with a limit of 2, applied to the "global" resource type.
     */
    private static RateLimitPolicyInfo twoPerMinute() {
        return RateLimitPolicyInfo.builder().policyType("FIXED_WINDOW").resourceType("global")
                .fixedWindowIntervalUnit(TimeUnit.MINUTES).fixedWindowIntervalValue(1).fixedWindowLimit(2).build();
    }

    @Test
    void limitPerUserAndPerIp() {
        // randomNumeric(9) yields nine digits, which always fits in a long.
        long userId = Long.parseLong(RandomStringUtils.randomNumeric(9));
        String ip = "10.1." + RandomStringUtils.randomNumeric(2) + "." + RandomStringUtils.randomNumeric(2);
        rateLimitPolicyService.addRateLimitPolicy(RateLimitObjectType.USER, String.valueOf(userId),
                List.of(twoPerMinute()));
        rateLimitPolicyService.addRateLimitPolicy(RateLimitObjectType.CLIENT_IP, ip, List.of(twoPerMinute()));
        // Policies added through the policy service take effect in the facade only after this
        // refresh.
        rateLimitFacadeService.refresh(RateLimitRefreshSource.FROM_API);

        // per user: the user's third request from other addresses is refused
        RateLimitContext byUser = new RateLimitContext(userId, "192.0.2.1", "/api/v2/clusters");
        assertTrue(rateLimitFacadeService.acquire(byUser).isAuthorized());
        assertTrue(rateLimitFacadeService.acquire(byUser).isAuthorized());
        assertFalse(rateLimitFacadeService.acquire(byUser).isAuthorized());

        // per ip: the third request from the address is refused, whoever sends it
        assertTrue(rateLimitFacadeService.acquire(new RateLimitContext(1L, ip, "/api/v2/hosts")).isAuthorized());
        assertTrue(rateLimitFacadeService.acquire(new RateLimitContext(2L, ip, "/api/v2/hosts")).isAuthorized());
        assertFalse(rateLimitFacadeService.acquire(new RateLimitContext(3L, ip, "/api/v2/hosts")).isAuthorized());

        // refresh reloads the policies: once removed, the user is no longer limited
        rateLimitPolicyService.removeAllPolicyByObject(RateLimitObjectType.USER, String.valueOf(userId));
        rateLimitFacadeService.refresh(RateLimitRefreshSource.FROM_API);
        // This fourth request from the user would be refused if the removed policy still applied.
        assertTrue(rateLimitFacadeService.acquire(byUser).isAuthorized());
    }
}
