/*
 * Probes the meta database and, when one is configured, the monitor database with select 1 from
 * dual. The status call answers from a Guava cache keyed by its boolean flag, so each flag value
 * runs the probes at most once per 10 seconds. It returns either the available keyword or the
 * unavailable keyword, optionally followed by the failing component. Two scheduled jobs probe each
 * database separately and publish gauges, and repeated meta-database failures fed to a
 * ContinualEvent create an in-memory alarm.
 */
package com.veldevel.ocp.service.healthcheck;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldevel.ocp.alarm.AlarmInMemoryService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.event.ContinualEvent;
import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.core.property.PropertyManager;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class HealthCheckService {

    @Autowired
    private HealthCheckProperties healthCheckProperties;

    private LoadingCache<Boolean, String> checkResultCache;

    @Autowired
    private MeterRegistry meterRegistry;

    @Autowired
    private AlarmInMemoryService alarmInMemoryService;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * Static and starting at 1, so the gauges report healthy until the first scheduled probe
     * records a result 5 seconds after startup.
     */
    private static AtomicInteger metaDbHealth = new AtomicInteger(1);
    private static AtomicInteger monitorDbHealth = new AtomicInteger(1);
    private final String OCP_META_DB_DISCONNECTED_ALARM = "ocp_meta_db_disconnected";

    private ContinualEvent continualEvent;


    @PostConstruct
    public void init() {
        checkResultCache = CacheBuilder.newBuilder()
                .expireAfterWrite(10, TimeUnit.SECONDS)
                .build(new CacheLoader<Boolean, String>() {
                    @Override
                    public String load(Boolean key) {
                        return internalStatus(key);
                    }
                });

        // Both gauges share one metric name and differ only by the db tag; each read returns 1
        // after a successful probe and 0 after a failed one.
        Gauge.builder("ocp_meta_db_health", metaDbHealth::intValue)
                .tag("db", "meta")
                .description("ocp meta db and monitor db health")
                .register(meterRegistry);
        Gauge.builder("ocp_meta_db_health", monitorDbHealth::intValue)
                .tag("db", "monitor")
                .description("ocp meta db and monitor db health")
                .register(meterRegistry);

        int minutes = propertyManager.getOcpMetaDisconnectAlarmMinutes();
        // A non-positive setting is clamped to 1; for example, 5 gives ContinualEvent(5, 300), the
        // second argument being 60 times the first.
        minutes = minutes <= 0 ? 1 : minutes;
        continualEvent = new ContinualEvent(minutes, 60 * minutes);
    }

    public String status(Boolean includeUnavailableComponent) {
        Validate.notNull(includeUnavailableComponent, "requireUnavailableComponent cannot be null");
        // Both flag values are cached independently, and internalStatus catches every exception,
        // so the loader does not throw.
        return checkResultCache.getUnchecked(includeUnavailableComponent);
    }

    /**
     * The delay is in seconds because of timeUnit and counts from the end of the previous run, so
     * a slow query pushes the next probe back.
     */
    @Scheduled(fixedDelayString = "${ocp.audit.check-metadb-health.interval.seconds:60}",
               initialDelay = 5, timeUnit = TimeUnit.SECONDS)
    public void checkMetaDbHealth() {
        try {
            checkMetaDb();
            metaDbHealth.set(1);
        } catch (Exception ex) {
            metaDbHealth.set(0);

            // Each failure is recorded with its time, and the alarm is created only once
            // isContinualOccurred reports the failures as continual, not on a single failed probe.
            OffsetDateTime now = OffsetDateTime.now();
            continualEvent.eventOccurred(now);
            if (continualEvent.isContinualOccurred(now)) {
                OcpLabels labels = new OcpLabels();
                labels.put("db", "metadb");
                labels.put("svr_ip", HostUtils.getLocalIp());
                createMetaDBAlarmInMemory(labels);
            }
        }
    }

    @Scheduled(fixedDelayString = "${ocp.audit.check-monitordb-health.interval.seconds:60}",
               initialDelay = 5, timeUnit = TimeUnit.SECONDS)
    public void checkMonitorDbHealth() {
        try {
            checkMonitorDb();
            monitorDbHealth.set(1);
        } catch (Exception ex) {
            monitorDbHealth.set(0);
        }
    }

    private void createMetaDBAlarmInMemory(OcpLabels labels) {
        OcpAlarm alarm = new OcpAlarm();
        alarm.setAlarmType(OCP_META_DB_DISCONNECTED_ALARM);
        alarm.setStatus(OcpAlarmStatus.ACTIVE);
        alarm.setAppType(OcpAppType.OCP);
        alarm.setScope(OcpAlarmScope.SERVICE);
        alarm.setLabels(labels);
        alarmInMemoryService.createAlarm(alarm);
    }

    private String internalStatus(Boolean requireUnavailableComponent) {
        if (requireUnavailableComponent == null) {
            requireUnavailableComponent = false;
        }

        // The component name switches to monitordb only after the meta check passes, so it names
        // the first failing database. With default keywords, meta up and monitor down, a true flag
        // returns "bad monitordb" and false returns "bad".
        String unavailableComponent = "metadb";
        try {
            // 1.check MetaDB
            checkMetaDb();

            // 2.check MonitorDB
            unavailableComponent = "monitordb";
            checkMonitorDb();

            return healthCheckProperties.getAvailableKeyword();
        } catch (Exception ex) {
            String unavailableKeyword = healthCheckProperties.getUnavailableKeyword();
            log.error("check status failed, rootCauseMessage={}", ExceptionUtils.getRootCauseMessage(ex));
            return requireUnavailableComponent ? unavailableKeyword + " " + unavailableComponent : unavailableKeyword;
        }
    }

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    /**
     * The cause is wrapped so that the log line in internalStatus shows the root message; the
     * scheduled check only uses success or failure.
     */
    private void checkMetaDb() {
        try {
            metaJdbcTemplate.queryForObject("select 1 from dual", Integer.class);
        } catch (Exception ex) {
            throw new RuntimeException("metadb not available", ex);
        }
    }

    @Autowired(required = false)
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    private void checkMonitorDb() {
        // Without a monitor JdbcTemplate bean this check passes, so the monitor gauge stays at 1
        // and status reports available whenever the meta database answers.
        if (monitorJdbcTemplate == null) {
            return;
        }
        try {
            monitorJdbcTemplate.queryForObject("select 1 from dual", Integer.class);
        } catch (Exception ex) {
            throw new RuntimeException("monitordb not available", ex);
        }
    }

}
