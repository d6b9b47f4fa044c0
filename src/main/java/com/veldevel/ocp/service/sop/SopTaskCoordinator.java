/*
 * Runs the SOP step monitor worker on the "sopWorkerScheduler" pool at a configurable fixed delay.
 * Each run is guarded by a named lock from LockManager, so a run that cannot take the lock is
 * skipped rather than queued. Nodes with tasks disabled or in read-only mode skip before touching
 * the lock. SopWorkerStallMonitor reuses the polling interval parser to derive its stall
 * threshold.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.distributed.server.DistributedServerManager;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class SopTaskCoordinator {

    private static final Logger log = LoggerFactory.getLogger(SopTaskCoordinator.class);
    private static final String LOCK_NAME = "sop_step_monitor_worker";
    private static final int LOCK_TTL_SECONDS = 60;
    private static final int DEFAULT_POLLING_INTERVAL_SECONDS = 1;

    @Resource
    private LockManager lockManager;
    @Resource
    private DistributedServerManager distributedServerManager;
    @Resource(name = "sopWorkerScheduler")
    private ThreadPoolTaskScheduler taskScheduler;
    @Resource
    private SopStepMonitorWorker sopStepMonitorWorker;
    @Value("${sop.worker.polling-interval-seconds:1}")
    private String pollingIntervalSeconds;

    @PostConstruct
    public void startup() {
        // The first run is 180 seconds after bean initialisation; with a fixed delay, the next run
        // is scheduled only after the previous one returns.
        taskScheduler.scheduleWithFixedDelay(this::lockAndWork,
                Instant.now().plusSeconds(180),
                Duration.ofSeconds(parsePollingIntervalSeconds(pollingIntervalSeconds)));
    }

    /**
     * Falls back to 1 for null, blank, non-numeric, zero or negative input after trimming, so " 5
     * " gives 5 while "0" and "abc" give 1.
     */
    static int parsePollingIntervalSeconds(String pollingIntervalSeconds) {
        if (pollingIntervalSeconds == null || pollingIntervalSeconds.trim().isEmpty()) {
            return DEFAULT_POLLING_INTERVAL_SECONDS;
        }
        try {
            int seconds = Integer.parseInt(pollingIntervalSeconds.trim());
            return seconds > 0 ? seconds : DEFAULT_POLLING_INTERVAL_SECONDS;
        } catch (NumberFormatException e) {
            return DEFAULT_POLLING_INTERVAL_SECONDS;
        }
    }

    private void lockAndWork() {
        try {
            if (!distributedServerManager.isTaskEnabled() || distributedServerManager.isReadOnly()) {
                return;
            }
            Lock lock = lockManager.obtain(LOCK_NAME, LOCK_TTL_SECONDS);
            // tryLock does not wait: if the lock is held elsewhere, this tick does nothing.
            if (!lock.tryLock()) {
                return;
            }
            try {
                sopStepMonitorWorker.work();
            } finally {
                // Unlocking in finally releases the lock even when the worker throws.
                lock.unlock();
            }
        } catch (Throwable t) {
            // Every failure, Errors included, is logged and swallowed, so nothing propagates to
            // the scheduler.
            log.warn("SOP step monitor work failed.", t);
        }
    }
}
