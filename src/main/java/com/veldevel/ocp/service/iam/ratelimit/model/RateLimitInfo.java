/*
 * Carries a list of rate-limit policies together with an enable flag derived from that list.
 */
package com.veldevel.ocp.service.iam.ratelimit.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

import org.springframework.util.CollectionUtils;

@Data
public class RateLimitInfo {
    @Schema(description = "是否允许流控")
    private boolean enable;

    @Schema(description = "流控策略参数列表")
    private List<RateLimitPolicyInfo> policies;

    /**
     * Sets enable to true only for a non-null, non-empty list; null or empty leaves the default
     * false, and the list is stored as given.
     */
    public RateLimitInfo(List<RateLimitPolicyInfo> policies) {
        if (!CollectionUtils.isEmpty(policies)) {
            this.enable = true;
        }
        this.policies = policies;
    }
}
