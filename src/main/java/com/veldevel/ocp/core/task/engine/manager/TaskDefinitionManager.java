package com.veldevel.ocp.core.task.engine.manager;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.cron.CronExpressionFactory;
import com.veldevel.ocp.core.metadb.repo.task.TaskDefinitionRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskDefinitionEntity;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;
import com.veldevel.ocp.core.task.engine.model.CreateTaskRequest;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.model.UpdateTaskRequest;
import com.veldevel.ocp.core.task.schedule.ISchedule;
import com.veldevel.ocp.core.task.schedule.ScheduleTemplateFactory;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the schedules (task definitions) and runs them through the engine. A schedule's template
 * name names the {@link ScheduleTemplateFactory} bean that gives the template to run; its arguments
 * are the task's context. Each NORMAL schedule keeps the next time it is due ({@code nextRunTime});
 * others have none.
 */
@Component
@RequiredArgsConstructor
public class TaskDefinitionManager {

    private final TaskDefinitionRepository taskDefinitionRepository;
    private final TaskInstanceManager taskInstanceManager;
    private final ApplicationContext applicationContext;

    @Transactional
    public TaskDefinition createTask(CreateTaskRequest request) {
        TaskDefinitionEntity entity = new TaskDefinitionEntity();
        entity.setName(request.getName());
        entity.setGroupId(request.getGroupId());
        entity.setTaskType(request.getTaskType());
        entity.setTemplateName(request.getTemplateName());
        entity.setScheduleType(request.getScheduleType());
        entity.setScheduleRule(request.getScheduleRule());
        entity.setScheduleStartTime(request.getScheduleStartTime());
        entity.setScheduleEndTime(request.getScheduleEndTime());
        entity.setScheduleDurationUnit(request.getScheduleDurationUnit());
        entity.setArguments(request.getArguments());
        entity.setCreatorId(request.getCreatorId());
        entity.setStatus(request.getStatus().name());
        entity.setExecutorBlockStrategy(request.getExecutorBlockStrategy());
        entity.setMaxConcurrency(request.getMaxConcurrency());
        entity.setExpireStrategy(request.getExpireStrategy());
        entity.setExpireTimeout(request.getExpireTimeout());
        entity.setComments(request.getComments());
        entity.setCreateTime(OffsetDateTime.now());
        entity.setUpdateTime(entity.getCreateTime());
        entity.setNextRunTime(nextRunTime(entity, ZonedDateTime.now()));
        return toModel(taskDefinitionRepository.save(entity));
    }

    @Transactional
    public TaskDefinition updateTask(UpdateTaskRequest request) {
        TaskDefinitionEntity entity = getEntity(request.getTaskId());
        entity.setName(request.getName());
        entity.setTaskType(request.getTaskType());
        entity.setTemplateName(request.getTemplateName());
        entity.setScheduleType(request.getScheduleType());
        entity.setScheduleRule(request.getScheduleRule());
        entity.setScheduleStartTime(request.getScheduleStartTime());
        entity.setScheduleEndTime(request.getScheduleEndTime());
        entity.setScheduleDurationUnit(request.getScheduleDurationUnit());
        entity.setArguments(request.getArguments());
        entity.setExecutorBlockStrategy(request.getExecutorBlockStrategy());
        entity.setMaxConcurrency(request.getMaxConcurrency());
        entity.setExpireStrategy(request.getExpireStrategy());
        entity.setExpireTimeout(request.getExpireTimeout());
        entity.setComments(request.getComments());
        entity.setUpdateTime(OffsetDateTime.now());
        entity.setNextRunTime(nextRunTime(entity, ZonedDateTime.now()));
        return toModel(taskDefinitionRepository.save(entity));
    }

    /**
     * Not found for an unknown id; a logically deleted schedule is found.
     */
    public TaskDefinition nullSafeGetTask(Long id) {
        return toModel(getEntity(id));
    }

    @Transactional
    public void enableTask(Long id) {
        setStatus(id, TaskDefinitionStatus.NORMAL);
    }

    @Transactional
    public void disableTask(Long id) {
        setStatus(id, TaskDefinitionStatus.DISABLED);
    }

    @Transactional
    public void logicDeleteTask(Long id) {
        setStatus(id, TaskDefinitionStatus.DELETED);
    }

    public Page<TaskDefinition> findAll(Specification<TaskDefinitionEntity> specification, Pageable pageable) {
        return taskDefinitionRepository.findAll(specification, pageable).map(TaskDefinitionManager::toModel);
    }

    /**
     * The schedules of that name that are not deleted.
     */
    public List<TaskDefinition> findByName(String name) {
        return taskDefinitionRepository.findByNameAndStatusNot(name, TaskDefinitionStatus.DELETED.name()).stream()
                .map(TaskDefinitionManager::toModel).toList();
    }

    public List<TaskDefinition> findAllById(Collection<Long> ids) {
        return taskDefinitionRepository.findAllById(ids).stream().map(TaskDefinitionManager::toModel).toList();
    }

    /**
     * The NORMAL schedules due at {@code time}.
     */
    public List<TaskDefinition> findDueTasks(Date time) {
        return taskDefinitionRepository
                .findByStatusAndNextRunTimeLessThanEqual(TaskDefinitionStatus.NORMAL.name(), time).stream()
                .map(TaskDefinitionManager::toModel).toList();
    }

    /**
     * Runs the schedule's template with its arguments as a SCHEDULE_TASK task of {@code creator},
     * due at {@code expectedScheduleTime}, and takes now as its last run time. A system schedule
     * ({@link ISchedule}) is refused while not ready, and its own argument is the base of the
     * context, the stored arguments over it.
     */
    @Transactional
    public TaskInstance submitTask(Long id, OffsetDateTime expectedScheduleTime, String creator) {
        TaskDefinitionEntity entity = getEntity(id);
        ExceptionUtils.illegalArgs(applicationContext.containsBean(entity.getTemplateName()),
                "templateName " + entity.getTemplateName());
        ScheduleTemplateFactory factory =
                applicationContext.getBean(entity.getTemplateName(), ScheduleTemplateFactory.class);
        ISchedule schedule = factory instanceof ISchedule ? (ISchedule) factory : null;
        ExceptionUtils.unExpected(schedule == null || schedule.ready(), "schedule not ready", entity.getTemplateName());
        Context context = schedule == null ? new Context() : schedule.getArgument();
        if (entity.getArguments() != null) {
            context.mergeWithOverrideLocalStrategy(entity.getArguments());
        }
        TaskInstance task = taskInstanceManager.submitScheduleTask(factory.getTemplate(), context, creator,
                entity.getId(), expectedScheduleTime);
        entity.setLastRunTime(new Date());
        taskDefinitionRepository.save(entity);
        return task;
    }

    /**
     * Moves the schedule on to its first time after {@code time} (none when there is none).
     */
    @Transactional
    public void scheduleNext(Long id, Date time) {
        TaskDefinitionEntity entity = getEntity(id);
        entity.setNextRunTime(nextRunTime(entity, TimeUtils.zoneDateTime(time)));
        taskDefinitionRepository.save(entity);
    }

    private void setStatus(Long id, TaskDefinitionStatus status) {
        TaskDefinitionEntity entity = getEntity(id);
        entity.setStatus(status.name());
        entity.setUpdateTime(OffsetDateTime.now());
        entity.setNextRunTime(nextRunTime(entity, ZonedDateTime.now()));
        taskDefinitionRepository.save(entity);
    }

    private TaskDefinitionEntity getEntity(Long id) {
        Optional<TaskDefinitionEntity> entity = taskDefinitionRepository.findById(id);
        ExceptionUtils.notFound(entity.isPresent(), "task definition", id);
        return entity.get();
    }

    /**
     * The first time the schedule is due after {@code after}; null unless it is NORMAL.
     */
    private static Date nextRunTime(TaskDefinitionEntity entity, ZonedDateTime after) {
        if (!TaskDefinitionStatus.NORMAL.name().equals(entity.getStatus())) {
            return null;
        }
        ZonedDateTime next;
        if (entity.getScheduleType() == ScheduleType.ONCE) {
            ZonedDateTime time = TimeUtils.zonedDateTime(entity.getScheduleRule());
            next = time.isAfter(after) ? time : null;
        } else {
            next = CronExpressionFactory.create(entity.getScheduleType(), entity.getScheduleRule())
                    .getNextExecutionTime(TimeUtils.zonedDateTime(entity.getScheduleStartTime()),
                            TimeUtils.zonedDateTime(entity.getScheduleEndTime()), after);
        }
        return next == null ? null : Date.from(next.toInstant());
    }

    private static TaskDefinition toModel(TaskDefinitionEntity entity) {
        TaskDefinition definition = new TaskDefinition();
        definition.setId(entity.getId());
        definition.setName(entity.getName());
        definition.setGroupId(entity.getGroupId());
        definition.setTaskType(entity.getTaskType());
        definition.setTemplateName(entity.getTemplateName());
        definition.setScheduleType(entity.getScheduleType());
        definition.setScheduleRule(entity.getScheduleRule());
        definition.setScheduleStartTime(entity.getScheduleStartTime());
        definition.setScheduleEndTime(entity.getScheduleEndTime());
        definition.setScheduleDurationUnit(entity.getScheduleDurationUnit());
        definition.setArguments(entity.getArguments() == null ? null : new Argument(entity.getArguments()));
        definition.setCreatorId(entity.getCreatorId());
        definition.setStatus(TaskDefinitionStatus.valueOf(entity.getStatus()));
        definition.setExecutorBlockStrategy(entity.getExecutorBlockStrategy());
        definition.setMaxConcurrency(entity.getMaxConcurrency());
        definition.setExpireStrategy(entity.getExpireStrategy());
        definition.setExpireTimeout(entity.getExpireTimeout());
        definition.setComments(entity.getComments());
        definition.setLastRunTime(entity.getLastRunTime());
        definition.setNextRunTime(entity.getNextRunTime());
        definition.setCreateTime(entity.getCreateTime());
        definition.setUpdateTime(entity.getUpdateTime());
        return definition;
    }
}
