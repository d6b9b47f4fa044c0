/*
 * Checks that checkMetaDbHealth and checkMonitorDbHealth are both registered as scheduled tasks,
 * then runs each once by hand and reads the resulting gauges from the MeterRegistry. Both checks
 * report into the single gauge name ocp_meta_db_health, told apart by the db tag. status must
 * answer "okay" for either flag.
 */
package com.veldevel.ocp.service.healthcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.config.ScheduledTaskHolder;

@SpringBootTest
class HealthCheckServiceTest {

    @Autowired
    private HealthCheckService healthCheckService;

    @Autowired
    private MeterRegistry meterRegistry;

    @Autowired
    private ScheduledTaskHolder scheduledTaskHolder;

    @Test
    void bothDatabasesAreCheckedOnScheduleAndTheStatusReportsThem() {
        // Spring's scheduled method runnables print as the declaring class name, a dot and the
        // method name, which is the form the two assertions look for.
        Set<String> scheduled = scheduledTaskHolder.getScheduledTasks().stream()
                .map(t -> t.getTask().getRunnable().toString())
                .collect(Collectors.toSet());
        assertTrue(scheduled.contains(HealthCheckService.class.getName() + ".checkMetaDbHealth"));
        assertTrue(scheduled.contains(HealthCheckService.class.getName() + ".checkMonitorDbHealth"));

        healthCheckService.checkMetaDbHealth();
        healthCheckService.checkMonitorDbHealth();
        // A value of 1.0 is read from each tagged gauge after its check has just run.
        assertEquals(1.0, meterRegistry.get("ocp_meta_db_health").tag("db", "meta").gauge().value());
        assertEquals(1.0, meterRegistry.get("ocp_meta_db_health").tag("db", "monitor").gauge().value());

        assertEquals("okay", healthCheckService.status(false));
        assertEquals("okay", healthCheckService.status(true));
        // A null flag is expected to throw rather than fall back to either answer.
        assertThrows(NullPointerException.class, () -> healthCheckService.status(null));
    }
}
