/*
 * On application start, launches a background thread that repeatedly asks the readiness service to
 * check all protected tables. It sleeps a configured interval after each failed round and stops
 * once a round passes or the thread is interrupted.
 */
package com.veldevel.ocp.service.partition;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PartitionReadinessRunner implements ApplicationRunner {

    /**
     * Defaults to 60 seconds between rounds when the property is absent.
     */
    @Value("${ocp.partition.initial-check.interval.seconds:60}")
    private int retryIntervalSeconds;

    @Autowired
    private PartitionReadinessService partitionReadinessService;

    @Override
    public void run(ApplicationArguments args) {
        // run returns at once, so startup is not held up while partitions are checked.
        Thread thread = new Thread(this::checkLoop, "partition-readiness");
        // A daemon thread does not keep the JVM alive if checks never pass.
        thread.setDaemon(true);
        thread.start();
    }

    private void checkLoop() {
        while (true) {
            try {
                if (partitionReadinessService.checkAll()) {
                    log.info("Partition readiness check passed");
                    return;
                }
            } catch (Exception e) {
                log.warn("Failed to check partition readiness", e);
            }

            log.info("Partition readiness check not passed, retrying in {} seconds", retryIntervalSeconds);
            try {
                // The long literal makes the product a long, so a large interval cannot overflow
                // int; 60 gives 60000 ms.
                Thread.sleep(retryIntervalSeconds * 1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the loop instead of retrying.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
