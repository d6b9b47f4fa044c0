/*
 * Names an object by type and id, plus a list of resource types rather than a single one.
 */
package com.veldevel.ocp.service.iam.ratelimit.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RateLimitRequest {
    private String objectType;
    private String objectId;
    private List<String> resourceType;
}
