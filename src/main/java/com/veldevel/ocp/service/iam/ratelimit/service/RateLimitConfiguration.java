/*
 * Builds the rate-limit facade bean. It is wired to the distributed service manager, internal RPC
 * settings and local server, along with timeouts and a task period read from properties. It also
 * gets a private one-thread scheduler. This configuration owns that scheduler: it is set up just
 * before the facade is built and shut down when the context closes.
 */
package com.veldevel.ocp.service.iam.ratelimit.service;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.distributed.service.DistributedServiceManager;
import com.veldevel.ocp.core.rpc.InternalRpcProperty;
import com.veldevel.ocp.service.facade.RateLimitFacadeService;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The rate-limit facade, with a scheduler of its own for its leadership and header tasks (kept out
 * of the context so that the application's task scheduler stays the default one).
 */
@Configuration
public class RateLimitConfiguration {

    /**
     * Created with the configuration object itself, not as a bean, so the container does not start
     * or stop it.
     */
    private final ThreadPoolTaskScheduler rateLimitScheduler = new ThreadPoolTaskScheduler();

    @Bean
    public RateLimitFacadeService rateLimitFacadeService(RateLimitService rateLimitService,
            DistributedServiceManager serviceManager, InternalRpcProperty internalRpcProperty,
            LocalServer localServer,
            @Value("${ocp.iam.rate-limit.api-connect-timeout-millis:1000}") int apiConnectTimeoutMillis,
            @Value("${ocp.iam.rate-limit.api-read-timeout-millis:3000}") int apiReadTimeoutMillis,
            @Value("${ocp.iam.rate-limit.task-schedule-period-sec:10}") Long taskSchedulePeriodSec,
            @Value("${server.ssl.enabled:false}") boolean sslEnabled,
            @Value("${server.port:8080}") int serverPort) {
        // One thread, so the facade's scheduled tasks never run at the same time as each other.
        // Pool size and name prefix must be set before initialize, which creates the pool.
        rateLimitScheduler.setPoolSize(1);
        rateLimitScheduler.setThreadNamePrefix("rate-limit-");
        rateLimitScheduler.initialize();
        return new RateLimitFacadeServiceImpl(rateLimitService, rateLimitScheduler, serviceManager,
                internalRpcProperty, apiConnectTimeoutMillis, apiReadTimeoutMillis, taskSchedulePeriodSec,
                sslEnabled, serverPort, localServer);
    }

    /**
     * Needed because the scheduler is not a managed bean. Without this its thread would outlive
     * the context.
     */
    @PreDestroy
    public void shutdown() {
        rateLimitScheduler.shutdown();
    }
}
