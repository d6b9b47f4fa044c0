/*
 * Holds one rate-limit policy as a Lombok bean with a builder. Its policy type and resource type
 * are strings, and its fixed window is an amount, a unit and a request limit.
 */
package com.veldevel.ocp.service.iam.ratelimit.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RateLimitPolicyInfo {
    @JsonProperty
    private Long id;
    private String policyType;
    private String resourceType;
    /**
     * This unit and the value below form the pair that FixedWindowLength.of(long, TimeUnit)
     * accepts.
     */
    private TimeUnit fixedWindowIntervalUnit;
    private long fixedWindowIntervalValue;
    private int fixedWindowLimit;
}
