package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceOverviewRepository;
import com.veldevel.ocp.core.task.engine.constants.ExpireStrategy;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskDefinitionManager;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.service.iam.user.UserDaoManager;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Starts the user schedule tasks (NORMAL task definitions) when due, on the interval of
 * {@code ocp.schedule-task} in application.yml. A due schedule runs as a SCHEDULE_TASK task of
 * its creator and moves on to its next time. While as many of its runs still go on as its max
 * concurrency allows (1 for SERIAL), a due run waits for a later tick; with the SKIP expire
 * strategy, a run that has waited longer than the expire timeout is dropped instead.
 */
@Slf4j
@Component
public class ScheduleTaskRunner {

    private static final List<TaskState> UNFINISHED =
            Arrays.stream(TaskState.values()).filter(s -> !s.isTerminateState()).toList();

    @Autowired
    private TaskDefinitionManager taskDefinitionManager;
    @Autowired
    private TaskInstanceOverviewRepository taskInstanceOverviewRepository;
    @Autowired
    private UserDaoManager userDaoManager;

    @Value("${ocp.schedule-task.enabled:true}")
    private boolean enabled;

    @Scheduled(fixedDelayString = "${ocp.schedule-task.interval:10s}",
            initialDelayString = "${ocp.schedule-task.initial-delay:60s}")
    public void scheduledTick() {
        if (enabled) {
            tick();
        }
    }

    /**
     * Runs the schedules due now; returns the tasks started.
     */
    public List<TaskInstance> tick() {
        Date now = new Date();
        List<TaskInstance> started = new ArrayList<>();
        for (TaskDefinition definition : taskDefinitionManager.findDueTasks(now)) {
            try {
                TaskInstance task = fire(definition, now);
                if (task != null) {
                    started.add(task);
                }
            } catch (Exception e) {
                log.warn("Schedule task {} ({}) not started: {}", definition.getId(), definition.getName(),
                        e.getMessage(), e);
                taskDefinitionManager.scheduleNext(definition.getId(), now);
            }
        }
        return started;
    }

    private TaskInstance fire(TaskDefinition definition, Date now) {
        OffsetDateTime due = OffsetDateTime.ofInstant(definition.getNextRunTime().toInstant(), ZoneId.systemDefault());
        Integer limit = definition.getMaxConcurrency();
        if (limit != null && limit > 0 && taskInstanceOverviewRepository
                .countByTaskDefinitionIdAndStateIn(definition.getId(), UNFINISHED) >= limit) {
            if (expired(definition, now)) {
                log.info("Schedule task {}: run due at {} skipped, it could not start in time", definition.getId(),
                        due);
                taskDefinitionManager.scheduleNext(definition.getId(), now);
            }
            return null;
        }
        TaskInstance task = taskDefinitionManager.submitTask(definition.getId(), due, creator(definition));
        taskDefinitionManager.scheduleNext(definition.getId(), now);
        return task;
    }

    private boolean expired(TaskDefinition definition, Date now) {
        Long timeout = definition.getExpireTimeout();
        if (ExpireStrategy.fromExpireStrategy(definition.getExpireStrategy()) != ExpireStrategy.SKIP
                || timeout == null || timeout < 0) {
            return false;
        }
        ChronoUnit unit = definition.getScheduleDurationUnit() == null ? ChronoUnit.SECONDS
                : definition.getScheduleDurationUnit();
        Date deadline = Date.from(definition.getNextRunTime().toInstant().plus(Duration.of(timeout, unit)));
        return now.after(deadline);
    }

    private String creator(TaskDefinition definition) {
        if (definition.getCreatorId() == null) {
            return "system";
        }
        return userDaoManager.getUsernames(List.of(definition.getCreatorId()))
                .getOrDefault(definition.getCreatorId(), "system");
    }
}
