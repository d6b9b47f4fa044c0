/*
 * Mutable input holder that pairs an explicit enable flag with a policy list, whereas
 * RateLimitInfo derives its flag from the list.
 */
package com.veldevel.ocp.service.iam.ratelimit.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RateLimitPolicyParam {
    private boolean enable;

    private List<RateLimitPolicyInfo> policies;
}
