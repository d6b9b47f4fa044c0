/*
 * Periodically finds auto-run steps of RUNNING or WAITING_CONFIRM SOP executions that are ready
 * but still PENDING, and raises a "sop_worker_stalled" alarm for each one pending longer than the
 * worker polling interval plus 180 seconds. Each pass holds its own named lock, loads each
 * execution's task step configs, asks SopStepReadiness whether a step is ready, and uses
 * readySince to date when it became ready. A failure on one execution or one alarm is logged, and
 * the pass moves on.
 */
package com.veldevel.ocp.service.sop;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.sop.entity.SopExecutionEntity;
import com.veldevel.ocp.service.sop.entity.SopStepExecutionEntity;
import com.veldevel.ocp.service.sop.entity.SopTaskEntity;
import com.veldevel.ocp.service.sop.enums.SopExecutionStatus;
import com.veldevel.ocp.service.sop.enums.SopStepStatus;
import com.veldevel.ocp.service.sop.repository.SopExecutionRepository;
import com.veldevel.ocp.service.sop.repository.SopStepExecutionRepository;
import com.veldevel.ocp.service.sop.repository.SopTaskRepository;
import com.veldevel.ocp.service.sop.template.SopStepConfig;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class SopWorkerStallMonitor {

    private static final Logger log = LoggerFactory.getLogger(SopWorkerStallMonitor.class);
    static final String ALARM_TYPE = "sop_worker_stalled";
    /**
     * With the default polling interval of 1 second, the threshold is 181 seconds.
     */
    private static final int STALL_GRACE_SECONDS = 180;
    private static final int LOCK_TTL_SECONDS = 60;
    private static final String LOCK_NAME = "sop_worker_stall_monitor";

    @Resource
    private SopExecutionRepository sopExecutionRepository;
    @Resource
    private SopStepExecutionRepository sopStepExecutionRepository;
    @Resource
    private SopTaskRepository sopTaskRepository;
    @Resource
    private OcpAlarmService ocpAlarmService;
    @Resource
    private LockManager lockManager;
    @Resource(name = "ocpTaskScheduler")
    private ThreadPoolTaskScheduler taskScheduler;
    @Resource
    private ObjectMapper objectMapper;
    @Value("${sop.worker.polling-interval-seconds:1}")
    private String workerPollingIntervalSeconds;

    @PostConstruct
    public void startup() {
        // The first check runs 200 seconds after initialisation, then again one threshold after
        // each check ends, every 181 seconds by default.
        taskScheduler.scheduleWithFixedDelay(this::lockAndCheck,
                Instant.now().plusSeconds(200),
                Duration.ofSeconds(stallThresholdSeconds()));
    }

    /**
     * Same lock pattern as the worker: a held lock skips the pass, unlock runs in finally, and any
     * Throwable is only logged.
     */
    void lockAndCheck() {
        try {
            Lock lock = lockManager.obtain(LOCK_NAME, LOCK_TTL_SECONDS);
            if (!lock.tryLock()) {
                return;
            }
            try {
                check();
            } finally {
                lock.unlock();
            }
        } catch (Throwable t) {
            log.warn("SOP worker stall monitor failed.", t);
        }
    }

    public void check() {
        check(OffsetDateTime.now());
    }

    /**
     * Taking the time as a parameter lets a pass be evaluated against a fixed instant.
     */
    void check(OffsetDateTime now) {
        Duration threshold = Duration.ofSeconds(stallThresholdSeconds());
        List<SopExecutionEntity> executions = sopExecutionRepository.findAllByStatusIn(
                Arrays.asList(SopExecutionStatus.RUNNING, SopExecutionStatus.WAITING_CONFIRM));

        for (SopExecutionEntity execution : executions) {
            // Each execution gets its own try, so an invalid step config or a failed lookup in one
            // does not stop the rest.
            try {
                checkExecution(execution, now, threshold);
            } catch (Exception e) {
                log.warn("Failed to inspect stale SOP steps, executionId={}", execution.getId(), e);
            }
        }
    }

    private void checkExecution(SopExecutionEntity execution, OffsetDateTime now, Duration threshold) {
        // An execution whose task no longer exists is skipped.
        Optional<SopTaskEntity> taskOpt = sopTaskRepository.findById(execution.getSopTaskId());
        if (!taskOpt.isPresent()) {
            return;
        }

        List<SopStepExecutionEntity> steps = sopStepExecutionRepository
                .findBySopExecutionIdOrderByStepIndexAsc(execution.getId());
        // Configs are keyed by step index; disabled ones are absent from the map.
        Map<Integer, SopStepConfig> configByIndex = readStepConfigs(taskOpt.get().getStepConfig());

        for (SopStepExecutionEntity step : steps) {
            // Only PENDING steps with autoRun exactly TRUE are candidates; a null autoRun counts
            // as false.
            if (step.getStatus() != SopStepStatus.PENDING || !Boolean.TRUE.equals(step.getAutoRun())) {
                continue;
            }
            if (!SopStepReadiness.isReady(step, steps, configByIndex)) {
                continue;
            }

            Optional<OffsetDateTime> readySinceOpt = readySince(execution, step, steps, configByIndex);
            if (!readySinceOpt.isPresent()) {
                continue;
            }
            OffsetDateTime readySince = readySinceOpt.get();
            // Alarms once readySince plus threshold is not after now: with readySince 10:00:00 and
            // 181 s, 10:03:00 is skipped and 10:03:01 alarms. createAlarm is called again on each
            // later pass while the step stays pending.
            if (readySince.plus(threshold).isAfter(now)) {
                continue;
            }

            createAlarm(execution, step, readySince, now, threshold);
        }
    }

    // Latest time at which the step's dependencies were satisfied, not earlier than its creation time.
    private Optional<OffsetDateTime> readySince(SopExecutionEntity execution,
            SopStepExecutionEntity target,
            List<SopStepExecutionEntity> allSteps,
            Map<Integer, SopStepConfig> stepConfigByIndex) {
        // Null means no candidate time yet; max ignores null inputs.
        OffsetDateTime readySince = null;

        // Only movable configs whose range ends before the target count. A config at index 2 with
        // maxStepIndex 4 makes a target at 6 take the finish times of steps 2, 3 and 4, while a
        // target at 4 skips that config.
        for (SopStepConfig config : stepConfigByIndex.values()) {
            if (!config.isUserMovable() || config.getMaxStepIndex() == null
                    || config.getMaxStepIndex() >= target.getStepIndex()) {
                continue;
            }
            SopStepExecutionEntity anchor = findByStepIndex(allSteps, config.getStepIndex());
            // A missing anchor, or one with no finish time, contributes nothing.
            readySince = max(readySince, anchor == null ? null : anchor.getFinishTime());
            for (SopStepExecutionEntity dependency : allSteps) {
                if (dependency.getStepIndex() != null
                        && dependency.getStepIndex() > config.getStepIndex()
                        && dependency.getStepIndex() <= config.getMaxStepIndex()) {
                    readySince = max(readySince, dependency.getFinishTime());
                }
            }
        }

        // The previous step is the highest index below the target, which need not be the target
        // index minus one when indexes have gaps.
        SopStepExecutionEntity previous = findPrevious(allSteps, target.getStepIndex());
        // For the first step, the execution start time stands in.
        if (previous == null) {
            readySince = max(readySince, execution.getStartTime());
        } else if (previous.getStatus() == SopStepStatus.SUCCESSFUL) {
            readySince = max(readySince, previous.getFinishTime());
        } else if (previous.getStatus() == SopStepStatus.RUNNING) {
            SopStepConfig previousConfig = stepConfigByIndex.get(previous.getStepIndex());
            if (previousConfig != null && !previousConfig.isBlockNext()) {
                readySince = max(readySince, previous.getStartTime());
            }
        }

        // Creation time is the floor; the result is empty only when every candidate, creation time
        // included, is null.
        return Optional.ofNullable(max(readySince, target.getCreateTime()));
    }

    private void createAlarm(SopExecutionEntity execution, SopStepExecutionEntity step, OffsetDateTime readySince,
            OffsetDateTime now, Duration threshold) {
        OcpLabels labels = new OcpLabels();
        labels.put("sop_task_id", String.valueOf(execution.getSopTaskId()));
        labels.put("sop_execution_id", String.valueOf(execution.getId()));
        labels.put("sop_step_index", String.valueOf(step.getStepIndex()));
        labels.put("sop_step_key", step.getStepKey());
        labels.put("ready_since", readySince.toString());
        // Minutes are truncated: a 250-second wait gives 4, and the 181-second threshold gives 3.
        labels.put("stale_minutes", String.valueOf(Duration.between(readySince, now).toMinutes()));
        labels.put("threshold_minutes", String.valueOf(threshold.toMinutes()));

        OcpAlarm alarm = new OcpAlarm()
                .alarmType(ALARM_TYPE)
                .status(OcpAlarmStatus.ACTIVE)
                .appType(OcpAppType.OCP)
                .scope(OcpAlarmScope.SERVICE)
                .labels(labels);
        // A failed create is logged, not thrown, so the remaining steps are still checked.
        try {
            ocpAlarmService.create(alarm);
        } catch (Exception e) {
            log.warn("Failed to create SOP worker stall alarm, executionId={}, stepIndex={}",
                    execution.getId(), step.getStepIndex(), e);
        }
    }

    private int stallThresholdSeconds() {
        return calculateStallThresholdSeconds(workerPollingIntervalSeconds);
    }

    static int calculateStallThresholdSeconds(String pollingIntervalSeconds) {
        return SopTaskCoordinator.parsePollingIntervalSeconds(pollingIntervalSeconds) + STALL_GRACE_SECONDS;
    }

    /**
     * Parses a JSON array of step configs; only an explicit enabled of false drops a config, and a
     * repeated step index keeps the last one. Any parse failure becomes SOP_STEP_CONFIG_INVALID,
     * which the per-execution catch in check logs.
     */
    private Map<Integer, SopStepConfig> readStepConfigs(String stepConfigJson) {
        try {
            List<SopStepConfig> configs = objectMapper.readValue(stepConfigJson,
                    new TypeReference<List<SopStepConfig>>() {});
            Map<Integer, SopStepConfig> configMap = new HashMap<>();
            for (SopStepConfig config : configs) {
                if (!Boolean.FALSE.equals(config.getEnabled())) {
                    configMap.put(config.getStepIndex(), config);
                }
            }
            return configMap;
        } catch (Exception e) {
            throw ExceptionUtils.newException(ErrorCodes.SOP_STEP_CONFIG_INVALID, e.getMessage());
        }
    }

    /**
     * Steps with a null index are filtered out before the int comparison; the first match wins, or
     * null when none matches.
     */
    private SopStepExecutionEntity findByStepIndex(List<SopStepExecutionEntity> steps, int stepIndex) {
        return steps.stream()
                .filter(step -> step.getStepIndex() != null && step.getStepIndex() == stepIndex)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns null when no step has a lower index.
     */
    private SopStepExecutionEntity findPrevious(List<SopStepExecutionEntity> steps, int stepIndex) {
        return steps.stream()
                .filter(step -> step.getStepIndex() != null && step.getStepIndex() < stepIndex)
                .max(Comparator.comparingInt(SopStepExecutionEntity::getStepIndex))
                .orElse(null);
    }

    /**
     * Null-tolerant maximum: a null side yields the other side, and two nulls yield null.
     */
    private OffsetDateTime max(OffsetDateTime left, OffsetDateTime right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return left.isAfter(right) ? left : right;
    }
}
