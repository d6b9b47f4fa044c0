/*
 * Holds the caller's user id, IP and URL, plus optional object and resource fields, for one
 * rate-limit check.
 */
package com.veldevel.ocp.service.iam.ratelimit.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RateLimitContext {
    private Long userId;
    private String clientIp;
    private String requestUrl;
    private String objectType;
    private String objectId;
    private String resourceType;

    /**
     * Leaves objectType, objectId and resourceType null, so set them afterwards or use the
     * all-args constructor.
     */
    public RateLimitContext(Long userId, String clientIp, String requestUrl) {
        this.userId = userId;
        this.clientIp = clientIp;
        this.requestUrl = requestUrl;
    }
}
