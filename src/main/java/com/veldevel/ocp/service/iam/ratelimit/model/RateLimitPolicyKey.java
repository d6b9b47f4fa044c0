/*
 * Identifies what a rate-limit policy applies to by subject type, subject id and resource. Lombok
 * equals and hashCode cover all three fields, so it can serve as a map key.
 */
package com.veldevel.ocp.service.iam.ratelimit.model;

import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitObjectType;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RateLimitPolicyKey {
    private RateLimitObjectType objectType;

    private String objectId;

    private String resource;
}
