/*
 * Declares a facade over RateLimitService that receives the service through a setter, answers
 * acquire requests, reports a leader address and refreshes from a given source.
 */
package com.veldevel.ocp.service.facade;

import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitRefreshSource;
import com.veldevel.ocp.service.iam.ratelimit.request.RateLimitContext;
import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;
import com.veldevel.ocp.service.iam.ratelimit.service.RateLimitService;

public interface RateLimitFacadeService {

    void setRateLimitService(RateLimitService rateLimitService);

    String getLeaderAddress();

    RateLimitResult acquire(RateLimitContext context);

    void refresh(RateLimitRefreshSource source);

}
