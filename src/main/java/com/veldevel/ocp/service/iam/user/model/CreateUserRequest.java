/*
 * Carries the fields a caller supplies to create a user: login, profile, role ids, visibility and
 * an optional rate-limit policy.
 */
package com.veldevel.ocp.service.iam.user.model;

import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicyParam;

import java.util.Set;

import lombok.Data;

@Data
public class CreateUserRequest {

    private String username;
    private String password;
    /**
     * The password is plain text and is not to be decrypted.
     */
    private boolean skipPasswordDecryp;
    private String email;
    private String mobile;
    private String department;
    private String organization;
    private Long organizationId;
    private String description;
    /**
     * Role ids, not role objects.
     */
    private Set<Long> roles;
    private boolean hidden;
    /**
     * Rate-limit policy to attach to the new user.
     */
    private RateLimitPolicyParam rateLimit;
}
