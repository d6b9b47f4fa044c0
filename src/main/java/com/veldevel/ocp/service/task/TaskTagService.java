/*
 * Records which database objects a task instance or a parallel subtask acts on, and reads those
 * records back enriched with live details. On write, saveTaskInstanceTags picks one source for the
 * task-level rows: an explicit TaskTag list, a schedule resource parameter in the context, or the
 * context keys. The append helpers then fill entity fields by looking each object up and mark the
 * row deleted when the object is gone. A parallel subtask gets its own row, built from the element
 * of the parent's split list at the subtask's parallel index. On read, rows become DTOs, and
 * toFullTagDto or getFullTags add current object details through the set helpers; toFullTagDto
 * also writes a newly found deleted flag back to the table. At startup, a background job backfills
 * rows for existing tasks that have none.
 */
package com.veldevel.ocp.service.task;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.cache.helper.CachedQueryHelper;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceOverview;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneOverview;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceTagRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceTagRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.BaseTagEntity;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstanceTagEntity;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceTagEntity;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.model.SubtaskInstance;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.service.schedule.model.DatabaseScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceType;
import com.veldevel.ocp.service.schedule.model.TableScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.TenantScheduleResourceParam;
import com.veldevel.ocp.service.schedule.util.ScheduleResourceParamHelper;
import com.veldevel.ocp.service.schedule.util.ScheduleResourceParamParser;
import com.veldevel.ocp.service.task.model.BasicSubtaskInstance;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.model.InstanceFullTag;
import com.veldevel.ocp.service.task.model.InstanceTag;
import com.veldevel.ocp.service.task.model.SubtaskInstanceTag;
import com.veldevel.ocp.service.task.model.TaskInstanceTag;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Spring singleton with no mutable instance state of its own beyond the injected collaborators, so
 * its methods can be called from the startup backfill thread and request threads alike.
 */
@Component
@Slf4j
public class TaskTagService {

    @Autowired
    private TaskInstanceOverviewRepository taskInstanceOverviewRepository;
    @Autowired
    private TaskInstanceTagRepository taskInstanceTagRepository;
    @Autowired
    private SubtaskInstanceTagRepository subtaskInstanceTagRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;
    /**
     * Dedicated executor for the startup backfill, so bean initialisation does not wait for the
     * whole task table to be scanned.
     */
    @Autowired
    @Qualifier("taskTagExecutor")
    private ThreadPoolTaskExecutor taskTagExecutor;
    /**
     * Every cluster, zone, tenant, server, host, proxy, arbitration, binlog and log-service lookup
     * below goes through this helper, and a null result from it is what marks a tag deleted.
     */
    @Autowired
    private CachedQueryHelper tagQueryHelper;
    /**
     * Expands a tenant schedule parameter into concrete tenant ids for schedule task tags.
     */
    @Autowired
    private ScheduleResourceParamHelper scheduleResourceParamHelper;

    @PostConstruct
    public void init() {
        // The returned Future is not kept; tagManualTask logs its own per-task failures and start
        // and end messages.
        taskTagExecutor.submit(this::tagManualTask);
    }

    /**
     * Backfills task-level tags for stored task instances that match the same rule
     * saveTaskInstanceTags applies to live tasks, 100 rows per page. Rows that already have any
     * tag are skipped, so the job can run again at each startup without duplicating rows. Tagging
     * does not change which rows match the filter, so page offsets stay stable while the loop
     * writes.
     */
    void tagManualTask() {
        log.info("Tag task instances start.");
        int pageNo = 0;
        int pageSize = 100;
        // The post-increment requests page 0 now and leaves pageNo at 1, so the request made at
        // the end of the first loop pass is for page 1.
        Pageable pageable = PageRequest.of(pageNo++, pageSize);
        // Matches type MANUAL, or any type other than SYS_SCHEDULED whose creator is not "system";
        // since MANUAL differs from SYS_SCHEDULED, this accepts exactly the tasks that pass both
        // early returns in saveTaskInstanceTags. In SQL a null creator fails the notEqual test, so
        // such rows match only when their type is MANUAL.
        Specification<TaskInstanceOverview> spec = (root, query, criteriaBuilder) -> {
            Predicate manualType = criteriaBuilder.equal(root.get("type"), TaskType.MANUAL);
            Predicate notSysSchedule = criteriaBuilder.notEqual(root.get("type"), TaskType.SYS_SCHEDULED);
            Predicate creatorNotSystem = criteriaBuilder.notEqual(root.get("creator"), "system");
            // otherwise type != SYS_SCHEDULED and creator != system
            Predicate c2 = criteriaBuilder.and(notSysSchedule, creatorNotSystem);
            return criteriaBuilder.or(manualType, c2);
        };

        Page<TaskInstanceOverview> allByType = taskInstanceOverviewRepository.findAll(spec, pageable);
        while (!allByType.isEmpty()) {
            // One batch query per page finds which of these task ids already have at least one tag
            // row, instead of one query per task.
            Set<Long> taskIds = allByType.stream().map(TaskInstanceOverview::getId).collect(Collectors.toSet());
            Set<Long> tagIds = taskInstanceTagRepository.findAllByTaskIdIn(taskIds).stream().map(TaskInstanceTagEntity::getTaskId)
                .collect(Collectors.toSet());

            for (TaskInstanceOverview ov : allByType) {
                try {
                    // Any existing row counts as tagged, even one with only task id and name, so
                    // such a task is not re-tagged by later runs.
                    if (tagIds.contains(ov.getId())) {
                        continue;
                    }
                    // Each task is saved in its own transaction, and any exception is caught
                    // below, so one task whose argument holds a non-numeric id, which makes
                    // Long.parseLong throw, is logged and skipped without rolling back the tasks
                    // saved before it.
                    transactionTemplate.executeWithoutResult(status -> {
                        log.info("Save tag, taskId={}, name={}", ov.getId(), ov.getName());
                        // Only the generic context-key path runs here, from the stored argument;
                        // explicit tag lists, schedule resource parameters and parallel subtask
                        // tags are not produced by the backfill.
                        doSaveTaskInstanceTags(ov.getId(), ov.getName(), ov.getArgument());
                    });
                } catch (Exception e) {
                    log.warn("Save task instance tag failed, id={}, name={}", ov.getId(), ov.getName(), e);
                }
            }
            // Moves to the next page; the loop ends at the first page that comes back empty.
            pageable = PageRequest.of(pageNo++, pageSize);
            allByType = taskInstanceOverviewRepository.findAll(spec, pageable);
        }
        log.info("Tag task instances end.");
    }

    /**
     * Entry point for a live task: filters out scheduled jobs and system-created non-manual tasks,
     * does nothing if the task already has tag rows, writes subtask tags, then writes task-level
     * rows from exactly one source. Parse errors thrown by the context path propagate to the
     * caller; only the schedule path catches its own errors.
     */
    public void saveTaskInstanceTags(TaskInstance taskInstance, List<TaskTag> taskTagList) {
        // not save schedule jobs tags
        if (taskInstance.getType() == TaskType.SYS_SCHEDULED) {
            return;
        }

        // skip tasks created by system unless their type is MANUAL
        if (taskInstance.getType() != TaskType.MANUAL && "system".equals(taskInstance.getCreator())) {
            return;
        }

        // Any existing row for this task id stops all work, including subtask tags, so a second
        // call for the same task writes nothing.
        List<TaskInstanceTagEntity> allByTaskId = taskInstanceTagRepository.findAllByTaskId(taskInstance.getId());
        if (!allByTaskId.isEmpty()) {
            log.info("Task tag already exist. taskId={}", taskInstance.getId());
            return;
        }

        // Subtask rows are written for every parallel subtask before the task-level source is
        // chosen, so they exist whichever branch below runs; doSaveParallelSubtaskTags returns
        // early for non-parallel subtasks.
        for (SubtaskInstance subtaskInstance : taskInstance.getSubtasks()) {
            doSaveParallelSubtaskTags(taskInstance.getContext(), subtaskInstance);
        }
        // 使用传入的 taskTagList
        if (CollectionUtils.isNotEmpty(taskTagList)) {
            // An explicit tag list takes precedence: one row per TaskTag, and neither schedule
            // parameters nor context keys are consulted.
            saveTaskInstanceTagsFromTagList(taskInstance, taskTagList);
            return;
        } else if (TaskType.SCHEDULE_TASK.equals(taskInstance.getType())) { // 处理定时任务
            doSaveScheduleTaskTags(taskInstance);
            return;
        }

        // Fallback for every other task: the live context is wrapped in an Argument and read
        // through the same key precedence the startup backfill uses.
        doSaveTaskInstanceTags(taskInstance.getId(), taskInstance.getName(), new Argument(taskInstance.getContext()));
    }

    /**
     * Builds one entity per TaskTag and saves them in one batch; a tag whose object type the
     * switch does not handle still produces a row with only task id and name.
     */
    private void saveTaskInstanceTagsFromTagList(TaskInstance taskInstance, List<TaskTag> taskTagList) {
        List<TaskInstanceTagEntity> entities = new ArrayList<>();
        for (TaskTag tag : taskTagList) {
            TaskInstanceTagEntity entity = createTaskInstanceTagEntity(taskInstance.getId(), taskInstance.getName());
            appendTagInfoToEntity(entity, tag, taskInstance);
            entities.add(entity);
        }
        taskInstanceTagRepository.saveAllAndFlush(entities);
    }

    private void appendTagInfoToEntity(TaskInstanceTagEntity entity, TaskTag tag, TaskInstance taskInstance) {
        // Dispatches on the tag's object type to the matching append helper; the default case
        // leaves the entity as created, with no deleted flag.
        switch (tag.getObjectType()) {
            case OB_CLUSTER:
                appendClusterInfo(entity, tag.getObjectId());
                break;
            case OB_ZONE:
                // The tag gives only the zone name, so the cluster id for the zone lookup comes
                // from the task context.
                Long clusterId = taskInstance.getContext().getLong(ContextKey.CLUSTER_ID);
                String zoneName = tag.getObjectName();
                appendZoneInfo(entity, clusterId, zoneName);
                break;
            case OB_TENANT:
                appendTenantInfo(entity, tag.getObjectId());
                break;
            case OB_SERVER:
                appendObServerInfo(entity, tag.getObjectId());
                break;
            case OB_ARBITRATION_SERVICE:
                appendArbitrationService(entity, tag.getObjectId());
                break;
            case OB_ARBITRATION_SERVICE_GROUP:
                appendArbitrationServiceGroup(entity, tag.getObjectId());
                break;
            case OBPROXY_CLUSTER:
                appendObproxyClusterInfo(entity, tag.getObjectId());
                break;
            case OBPROXY_SERVER:
                appendObproxyServerInfo(entity, tag.getObjectId());
                break;
            case HOST:
                appendHostInfo(entity, tag.getObjectId());
                break;
            case TENANT_BINLOG_SERVICE:
                // This case ignores the tag's object id and reads service and instance ids from
                // the task context; when both pairs are present, both lookups run and the second
                // overwrites shared fields, including the deleted flag.
                String tenantBinlogServiceId = taskInstance.getContext().get(ContextKey.TENANT_BINLOG_SERVICE_ID);
                if (tenantBinlogServiceId != null) {
                    // Long.valueOf throws NumberFormatException on a non-numeric context value,
                    // and nothing here catches it.
                    appendTenantBinlogService(entity, Long.valueOf(tenantBinlogServiceId));
                }
                String instanceName = taskInstance.getContext().get(ContextKey.BINLOG_INSTANCE_NAME);
                String binlogClusterId = taskInstance.getContext().get(ContextKey.BINLOG_CLUSTER_ID);
                if (instanceName != null && binlogClusterId != null) {
                    appendBinlogInstance(entity, Long.valueOf(binlogClusterId), instanceName);
                }
                break;
            case BINGLOG_SERVER:
                appendBinlogServerInfo(entity, tag.getObjectId());
                break;
            case BINGLOG_CLUSTER:
                appendBinlogClusterInfo(entity, tag.getObjectId());
                break;
            case LOG_SERVICE_CLUSTER:
                appendLogServiceClusterInfo(entity, tag.getObjectId());
                break;
            case LOG_SERVICE_SERVER:
                appendLogServiceServerInfo(entity, tag.getObjectId());
                break;
            default:
                break;
        }
    }

    /**
     * Takes cluster and zone from the server's zone record and the host from appendHostInfo. The
     * deleted flag is set after the host lookup, so a missing host does not mark this row deleted.
     * A server found without a zone is treated as deleted. Calls whose argument is statically a
     * TaskInstanceTagEntity resolve to this overload rather than the BaseTagEntity one.
     */
    private void appendLogServiceServerInfo(TaskInstanceTagEntity entity, Long logserviceServerId) {
        LogServiceServerEntity logServiceServer = tagQueryHelper.findLogServiceServer(logserviceServerId);
        if (logServiceServer != null && logServiceServer.getZone() != null) {
            entity.setLogserviceClusterId(logServiceServer.getZone().getCluster().getId());
            entity.setLogserviceClusterName(logServiceServer.getZone().getCluster().getName());
            entity.setLogserviceZoneName(logServiceServer.getZone().getName());
            entity.setLogserviceServerId(logserviceServerId);
            appendHostInfo(entity, logServiceServer.getHostId());
            entity.setDeleted(false);
        } else {
            entity.setLogserviceServerId(logserviceServerId);
            entity.setDeleted(true);
        }
    }

    /**
     * Found cluster: id, name and not deleted. Missing cluster: the id is kept so the row still
     * points at what the task touched, and it is marked deleted.
     */
    private void appendLogServiceClusterInfo(TaskInstanceTagEntity taskInstanceTagEntity, Long logserviceClusterId) {
        LogServiceClusterEntity logServiceCluster = tagQueryHelper.findLogServiceCluster(logserviceClusterId);
        if (logServiceCluster != null) {
            taskInstanceTagEntity.setLogserviceClusterId(logserviceClusterId);
            taskInstanceTagEntity.setLogserviceClusterName(logServiceCluster.getName());
            taskInstanceTagEntity.setDeleted(false);
        } else {
            taskInstanceTagEntity.setLogserviceClusterId(logserviceClusterId);
            taskInstanceTagEntity.setDeleted(true);
        }
    }

    /**
     * Tags a schedule task by its schedule resource type and JSON parameter from the context.
     * Every failure inside is logged and swallowed, so the task may end up with subtask rows but
     * no task-level row, and the caller's flow continues.
     */
    private void doSaveScheduleTaskTags(TaskInstance taskInstance) {
        if (taskInstance == null || taskInstance.getContext() == null) {
            log.debug("Task instance or context is null, skip saving schedule task tags");
            return;
        }

        Context context = taskInstance.getContext();
        String scheduleResourceTypeStr = context.get(ContextKey.SCHEDULE_RESOURCE_TYPE);
        String scheduleResourceParamJson = context.get(ContextKey.SCHEDULE_RESOURCE_PARAM);

        // 如果没有 schedule_resource_type 或 schedule_resource_param，跳过处理
        if (StringUtils.isEmpty(scheduleResourceTypeStr) || StringUtils.isEmpty(scheduleResourceParamJson)) {
            // Without both values there is nothing to expand, and no tag row is written for this
            // task.
            log.debug("Schedule resource type or param is empty, skip saving schedule task tags, taskId={}", taskInstance.getId());
            return;
        }

        try {
            // valueOf throws IllegalArgumentException on an unknown name; that class also covers
            // subclasses thrown later in this block, such as NumberFormatException, and all of
            // these end in the first warning below.
            ScheduleResourceType scheduleResourceType = ScheduleResourceType.valueOf(scheduleResourceTypeStr);
            ScheduleResourceParam scheduleResourceParam = ScheduleResourceParamParser.parse(scheduleResourceType, scheduleResourceParamJson);

            // The parser may return null for unparsable JSON; this is logged and no row is
            // written.
            if (scheduleResourceParam == null) {
                log.warn("Failed to parse schedule resource param, taskId={}, resourceType={}, paramJson={}",
                    taskInstance.getId(), scheduleResourceTypeStr, scheduleResourceParamJson);
                return;
            }

            // 根据资源类型处理对应的参数
            List<TaskInstanceTagEntity> entities = processScheduleResourceParam(
                taskInstance.getId(), taskInstance.getName(), scheduleResourceType, scheduleResourceParam);

            // Rows are saved only when at least one resource was found, in one batch.
            if (CollectionUtils.isNotEmpty(entities)) {
                taskInstanceTagRepository.saveAllAndFlush(entities);
                log.info("Save scheduled task tags, taskId={}, taskName={}, resourceType={}, tagCount={}",
                    taskInstance.getId(), taskInstance.getName(), scheduleResourceType, entities.size());
            } else {
                log.debug("No tags generated for schedule task, taskId={}, resourceType={}",
                    taskInstance.getId(), scheduleResourceType);
            }

        } catch (IllegalArgumentException e) {
            // Besides an unknown resource type name, this catch also receives any
            // IllegalArgumentException subclass raised while expanding or saving.
            log.warn("Invalid schedule resource type: {}, taskId={}, taskName={}",
                scheduleResourceTypeStr, taskInstance.getId(), taskInstance.getName(), e);
        } catch (Exception e) {
            // Catches everything else, including a ClassCastException if the parsed parameter does
            // not match its type, and repository failures from the batch save.
            log.warn("Failed to process schedule_resource_param for task, taskId={}, taskName={}, scheduleResourceType={}, scheduleResourceParamJson={}",
                taskInstance.getId(), taskInstance.getName(), scheduleResourceTypeStr, scheduleResourceParamJson, e);
        }
    }

    /**
     * 处理调度资源参数，根据不同类型生成对应的标签
     */
    private List<TaskInstanceTagEntity> processScheduleResourceParam(Long taskId, String taskName,
        ScheduleResourceType resourceType, ScheduleResourceParam resourceParam) {

        // Each cast relies on the parser returning the parameter subclass that matches the
        // resource type.
        switch (resourceType) {
            case TENANT:
                return processTenantScheduleResourceParam(taskId, taskName, (TenantScheduleResourceParam) resourceParam);
            case DATABASE:
                return processDatabaseScheduleResourceParam(taskId, taskName, (DatabaseScheduleResourceParam) resourceParam);
            case TABLE:
                return processTableScheduleResourceParam(taskId, taskName, (TableScheduleResourceParam) resourceParam);
            default:
                log.warn("Unsupported schedule resource type: {}", resourceType);
                return new ArrayList<>();
        }
    }

    /**
     * 处理租户调度资源参数
     */
    private List<TaskInstanceTagEntity> processTenantScheduleResourceParam(Long taskId, String taskName,
        TenantScheduleResourceParam param) {

        // The helper decides which tenant ids the parameter covers; an empty or null result means
        // no rows.
        List<Long> tenantIds = scheduleResourceParamHelper.collectTenantIds(param);
        if (CollectionUtils.isEmpty(tenantIds)) {
            return new ArrayList<>();
        }

        List<TaskInstanceTagEntity> entities = new ArrayList<>();
        // One row per tenant id with no de-duplication, so a repeated id yields a repeated row.
        for (Long tenantId : tenantIds) {
            TaskInstanceTagEntity entity = createTaskInstanceTagEntity(taskId, taskName);
            appendTenantInfo(entity, tenantId);
            entities.add(entity);
        }
        return entities;
    }

    /**
     * 处理数据库调度资源参数
     */
    private List<TaskInstanceTagEntity> processDatabaseScheduleResourceParam(Long taskId, String taskName,
        DatabaseScheduleResourceParam param) {

        // A null parameter or empty database list yields no rows.
        if (param == null || CollectionUtils.isEmpty(param.getDatabases())) {
            return new ArrayList<>();
        }

        List<TaskInstanceTagEntity> entities = new ArrayList<>();
        // One row per database. For example, two databases in tenant 5 give two rows, each with
        // tenant 5's cluster and tenant fields and its own database name.
        for (DatabaseScheduleResourceParam.DatabaseResourceIdentifier database : param.getDatabases()) {
            TaskInstanceTagEntity entity = createTaskInstanceTagEntity(taskId, taskName);

            // 设置租户信息
            if (database.getTenantId() != null) {
                // Without a tenant id, the row has only task and database names and no deleted
                // flag.
                appendTenantInfo(entity, database.getTenantId());
            }

            // 设置数据库信息
            entity.setDatabaseName(database.getDatabaseName());
            entities.add(entity);
        }
        return entities;
    }

    /**
     * 处理表调度资源参数
     */
    private List<TaskInstanceTagEntity> processTableScheduleResourceParam(Long taskId, String taskName,
        TableScheduleResourceParam param) {

        // A null parameter or empty table list yields no rows.
        if (param == null || CollectionUtils.isEmpty(param.getTables())) {
            return new ArrayList<>();
        }

        List<TaskInstanceTagEntity> entities = new ArrayList<>();
        // One row per table name across all identifiers: an identifier listing tables a and b plus
        // another listing c gives three rows, each carrying its identifier's tenant and database.
        for (TableScheduleResourceParam.MultiTableResourceIdentifier table : param.getTables()) {
            for (String tableName : table.getTableNames()) {
                TaskInstanceTagEntity entity = createTaskInstanceTagEntity(taskId, taskName);

                // 设置租户信息
                if (table.getTenantId() != null) {
                    appendTenantInfo(entity, table.getTenantId());
                }

                // 设置数据库和表信息
                entity.setDatabaseName(table.getDatabaseName());
                entity.setTableName(tableName);
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * 创建基础的 TaskInstanceTagEntity
     */
    private TaskInstanceTagEntity createTaskInstanceTagEntity(Long taskId, String taskName) {
        // A fresh entity has no deleted flag and no object fields; only the append helpers set
        // them.
        TaskInstanceTagEntity entity = new TaskInstanceTagEntity();
        entity.setTaskId(taskId);
        entity.setTaskName(taskName);
        return entity;
    }

    /**
     * Builds a single row by running every argument-driven helper, in this order, on one entity.
     * Later helpers overwrite fields set by earlier ones: with SERVER_ID and HOST_ID both present,
     * appendObServerInfo sets the server's host, then appendHostInfoIfExist replaces hostId, svrIp
     * and the deleted flag from the HOST_ID lookup. The row is saved even when no key matched, and
     * a non-numeric id value makes getLong throw before anything is saved.
     */
    @VisibleForTesting
    void doSaveTaskInstanceTags(Long taskId, String taskName, Argument argument) {
        TaskInstanceTagEntity entity = new TaskInstanceTagEntity();
        entity.setTaskId(taskId);
        entity.setTaskName(taskName);
        appendClusterInfoIfExist(entity, argument);
        appendObproxyInfoIfExist(entity, argument);
        appendArbitrationServiceIfExist(entity, argument);
        appendArbitrationServiceGroupIfExist(entity, argument);
        appendHostInfoIfExist(entity, argument);
        appendBinlogInfoIfExist(entity, argument);
        appendLogServiceInfoIfExist(entity, argument);
        log.info("Save task tags, taskId={}, taskName={}, argument={}", taskId, taskName, argument);
        taskInstanceTagRepository.saveAndFlush(entity);
    }

    /**
     * A log-service server id takes precedence over a cluster id; the zone name is copied only on
     * the cluster path, because the server path takes its zone from the server record.
     */
    private void appendLogServiceInfoIfExist(TaskInstanceTagEntity entity, Argument argument) {
        Optional<Long> logserviceServerIdOpt = getLong(argument, ContextKey.LOG_SERVICE_SERVER_ID);
        if (logserviceServerIdOpt.isPresent()) {
            appendLogServiceServerInfo(entity, logserviceServerIdOpt.get());
            return;
        }
        Optional<Long> logServiceClusterIdOpt = getLong(argument, ContextKey.LOG_SERVICE_CLUSTER_ID);
        if (logServiceClusterIdOpt.isPresent()) {
            appendLogServiceClusterInfo(entity, logServiceClusterIdOpt.get());
            getZoneName(argument).ifPresent(entity::setLogserviceZoneName);
        }
    }

    /**
     * Precedence: tenant binlog service and binlog instance first, where both can apply and the
     * second overwrites shared fields; otherwise binlog server; otherwise binlog cluster. For
     * example, BINLOG_CLUSTER_ID 7 alone gives a cluster row, while adding BINLOG_INSTANCE_NAME
     * makes it an instance row and skips the cluster path.
     */
    private void appendBinlogInfoIfExist(TaskInstanceTagEntity entity, Argument argument) {
        boolean isInstanceTask = false;
        Optional<String> binlogInstanceName = getBinlogInstanceName(argument);
        Optional<Long> binlogClusterId = getLong(argument, ContextKey.BINLOG_CLUSTER_ID);
        Optional<Long> tenantBinlogServiceId = getLong(argument, ContextKey.TENANT_BINLOG_SERVICE_ID);
        if (tenantBinlogServiceId.isPresent()) {
            tenantBinlogServiceId.ifPresent(serviceId -> appendTenantBinlogService(entity, serviceId));
            isInstanceTask = true;
        }
        if (binlogClusterId.isPresent() && binlogInstanceName.isPresent()) {
            Long clusterId = binlogClusterId.get();
            String instanceName = binlogInstanceName.get();
            appendBinlogInstance(entity, clusterId, instanceName);
            isInstanceTask = true;
        }
        // An instance-level tag already carries its cluster, so the server and cluster paths are
        // skipped.
        if (isInstanceTask) {
            return;
        }
        Optional<Long> binlogServerId = getLong(argument, ContextKey.BINLOG_SERVER_ID);
        if (binlogServerId.isPresent()) {
            binlogServerId.ifPresent(id -> appendBinlogServerInfo(entity, id));
            return;
        }
        // Reached only when neither instance nor server keys were present.
        binlogClusterId.ifPresent(id -> appendBinlogClusterInfo(entity, id));

    }


    /**
     * A found service gives the instance name, and its cluster is then looked up by the cluster id
     * on the service record. A missing cluster leaves the cluster fields unset without marking the
     * row deleted. A missing service keeps the id and marks the row deleted.
     */
    private void appendTenantBinlogService(TaskInstanceTagEntity entity, Long tenantBinlogServiceId) {
        ObTenantBinlogServiceEntity tenantBinlogService = tagQueryHelper.findTenantBinlogService(tenantBinlogServiceId);
        if (tenantBinlogService != null) {
            entity.setBinlogInstanceName(tenantBinlogService.getBinlogInstanceName());
            entity.setTenantBinlogServiceId(tenantBinlogServiceId);
            entity.setDeleted(false);
            Long binlogClusterId = tenantBinlogService.getBinlogCluster().getId();
            BinlogClusterEntity binlogCluster = tagQueryHelper.findBinlogCluster(binlogClusterId);
            if (binlogCluster != null) {
                entity.setBinlogClusterId(binlogCluster.getId());
                entity.setBinlogClusterName(binlogCluster.getName());
            }
        } else {
            entity.setTenantBinlogServiceId(tenantBinlogServiceId);
            entity.setDeleted(true);
        }
    }

    /**
     * Fields come from the instance record; the cluster name is looked up with the cluster id
     * passed in. A missing instance keeps the given cluster id and name so the row still
     * identifies it, and it is marked deleted.
     */
    private void appendBinlogInstance(TaskInstanceTagEntity entity, Long binlogClusterId, String binlogInstanceName) {
        BinlogInstanceOverviewEntity binlogInstance = tagQueryHelper.findBinlogInstance(binlogClusterId, binlogInstanceName);
        if (binlogInstance != null) {
            entity.setBinlogInstanceName(binlogInstance.getInstanceName());
            entity.setTenantBinlogServiceId(binlogInstance.getObTenantBinlogServiceId());
            entity.setBinlogClusterId(binlogInstance.getBinlogClusterId());
            entity.setDeleted(false);
            BinlogClusterEntity binlogCluster = tagQueryHelper.findBinlogCluster(binlogClusterId);
            if (binlogCluster != null) {
                entity.setBinlogClusterName(binlogCluster.getName());
            }
        } else {
            entity.setBinlogInstanceName(binlogInstanceName);
            entity.setBinlogClusterId(binlogClusterId);
            entity.setDeleted(true);
        }
    }

    /**
     * Shared by task and subtask rows. Cluster fields come from the server's cluster, and the
     * deleted flag is set after the host lookup, so a missing host does not mark the row deleted.
     */
    private void appendBinlogServerInfo(BaseTagEntity entity, Long binlogServerId) {
        BinlogServerEntity binlogServer = tagQueryHelper.findBinlogServer(binlogServerId);
        if (binlogServer != null) {
            entity.setBinlogClusterId(binlogServer.getCluster().getId());
            entity.setBinlogClusterName(binlogServer.getCluster().getName());
            entity.setBinlogServerId(binlogServerId);
            appendHostInfo(entity, binlogServer.getHostId());
            entity.setDeleted(false);
        } else {
            entity.setBinlogServerId(binlogServerId);
            entity.setDeleted(true);
        }
    }

    /**
     * Same steps as the TaskInstanceTagEntity overload above; it is reached from the subtask path,
     * where the entity's static type is SubtaskInstanceTagEntity.
     */
    private void appendLogServiceServerInfo(BaseTagEntity entity, Long logServiceServerId) {
        LogServiceServerEntity logServiceServer = tagQueryHelper.findLogServiceServer(logServiceServerId);
        if (logServiceServer != null && logServiceServer.getZone() != null) {
            entity.setLogserviceClusterId(logServiceServer.getZone().getCluster().getId());
            entity.setLogserviceClusterName(logServiceServer.getZone().getCluster().getName());
            entity.setLogserviceZoneName(logServiceServer.getZone().getName());
            entity.setLogserviceServerId(logServiceServerId);
            appendHostInfo(entity, logServiceServer.getHostId());
            entity.setDeleted(false);
        } else {
            entity.setLogserviceServerId(logServiceServerId);
            entity.setDeleted(true);
        }
    }


    /**
     * Found cluster: id, name, not deleted; missing: id kept and marked deleted.
     */
    private void appendBinlogClusterInfo(TaskInstanceTagEntity taskInstanceTagEntity, Long binlogClusterId) {
        BinlogClusterEntity binlogCluster = tagQueryHelper.findBinlogCluster(binlogClusterId);
        if (binlogCluster != null) {
            taskInstanceTagEntity.setBinlogClusterId(binlogClusterId);
            taskInstanceTagEntity.setBinlogClusterName(binlogCluster.getName());
            taskInstanceTagEntity.setDeleted(false);
        } else {
            taskInstanceTagEntity.setBinlogClusterId(binlogClusterId);
            taskInstanceTagEntity.setDeleted(true);
        }
    }

    /**
     * String values of the context keys whose list a parallel subtask may be split on. This set
     * must stay in step with getObjectType: a key listed here that maps to NONE there is still
     * skipped.
     */
    private static final Set<String> SUPPORTED_SPLIT_KEYS = Sets.newHashSet(
            ContextKey.HOST_IDS.getValue(),
            ContextKey.ALL_HOST_IDS.getValue(),
            ContextKey.ADD_HOST_IDS.getValue(),
            ContextKey.ZONE_NAMES.getValue(),
            ContextKey.TENANT_IDS.getValue(),
            ContextKey.SERVER_IDS.getValue(),
            ContextKey.OBPROXY_SERVER_IDS.getValue(),
            ContextKey.BINLOG_SERVER_IDS.getValue(),
            ContextKey.LOG_SERVICE_SERVER_IDS.getValue(),
            ContextKey.HOST_ID_BATCHS.getValue()
    );

    /**
     * Tags one parallel subtask with the object it handles. The split key names a list in the
     * parent task context, and the subtask's parallel index selects its element; for example,
     * parent HOST_IDS [11, 12, 13] and index 1 give value 12 and a host-12 row. The index must be
     * within the parent's list. Parse errors are not caught here.
     */
    private void doSaveParallelSubtaskTags(Context taskContext, SubtaskInstance subtaskInstance) {
        Context subtaskContext = subtaskInstance.getContext();
        if (subtaskContext == null || !subtaskContext.isParallel()) {
            return;
        }
        // A missing splitter gives null, which the HashSet lookup reports as absent, so such
        // subtasks are skipped.
        String splitKey = subtaskContext.get(ContextKey.SUB_TASK_SPLITTER);
        if (!SUPPORTED_SPLIT_KEYS.contains(splitKey)) {
            return;
        }
        TaskObjectType type = getObjectType(splitKey);
        if (type == TaskObjectType.NONE) {
            return;
        }

        // The value comes from the parent task context, not the subtask's, because the parent
        // holds the whole list being split.
        String splitValue = taskContext.getList(splitKey).get(subtaskContext.getParallelIdx());
        if (StringUtils.isEmpty(splitValue)) {
            return;
        }

        // From here on a row is saved for the subtask even when the chosen case fills nothing,
        // such as a zone without a cluster id.
        SubtaskInstanceTagEntity entity = new SubtaskInstanceTagEntity();
        entity.setSubtaskId(subtaskInstance.getId());
        switch (type) {
            case OB_ZONE: {
                // The zone lookup needs the parent's cluster id; when it is blank, the row keeps
                // only the subtask id.
                String clusterIdStr = taskContext.get(ContextKey.CLUSTER_ID);
                if (StringUtils.isNotBlank(clusterIdStr)) {
                    appendZoneInfo(entity, Long.parseLong(clusterIdStr), splitValue);
                }
                break;
            }
            case OB_TENANT: {
                // Long.parseLong throws NumberFormatException on a non-numeric element, which
                // propagates out through saveTaskInstanceTags.
                Long tenantId = Long.parseLong(splitValue);
                appendTenantInfo(entity, tenantId);
                break;
            }
            case OB_SERVER: {
                Long obServerId = Long.parseLong(splitValue);
                appendObServerInfo(entity, obServerId);
                break;
            }
            case OBPROXY_SERVER: {
                Long obproxyServerId = Long.parseLong(splitValue);
                appendObproxyServerInfo(entity, obproxyServerId);
                break;
            }
            case HOST: {
                Long hostId = Long.parseLong(splitValue);
                appendHostInfo(entity, hostId);
                break;
            }
            case BINGLOG_SERVER: {
                Long binlogServerId = Long.parseLong(splitValue);
                appendBinlogServerInfo(entity, binlogServerId);
                break;
            }
            case LOG_SERVICE_SERVER: {
                Long logserviceServerId = Long.parseLong(splitValue);
                appendLogServiceServerInfo(entity, logserviceServerId);
                break;
            }
            case HOST_BATCH: {
                // A batch value is a comma-separated id list: "3, 4,,5" trims and drops the empty
                // piece to give [3, 4, 5], and only host 3 is tagged.
                List<Long> hostIds = Arrays.stream(splitValue.split(","))
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .map(Long::parseLong)
                        .toList();
                if (CollectionUtils.isNotEmpty(hostIds)) {
                    appendHostInfo(entity, hostIds.get(0));
                }
                break;
            }
            default:
                break;
        }

        // Logs the entity after filling, so the log shows what the lookups found.
        log.info("Save subtask tags, tag={}", entity);
        subtaskInstanceTagRepository.saveAndFlush(entity);
    }

    /**
     * Maps a split key to the object type its list elements identify; three host-list keys share
     * HOST, and unknown strings map to NONE.
     */
    private TaskObjectType getObjectType(String splitKey) {
        ContextKey key = ContextKey.fromValue(splitKey);
        if (key == null) {
            return TaskObjectType.NONE;
        }
        switch (key) {
            case HOST_IDS:
            case ALL_HOST_IDS:
            case ADD_HOST_IDS:
                return TaskObjectType.HOST;
            case ZONE_NAMES:
                return TaskObjectType.OB_ZONE;
            case TENANT_IDS:
                return TaskObjectType.OB_TENANT;
            case SERVER_IDS:
                return TaskObjectType.OB_SERVER;
            case OBPROXY_SERVER_IDS:
                return TaskObjectType.OBPROXY_SERVER;
            case BINLOG_SERVER_IDS:
                return TaskObjectType.BINGLOG_SERVER;
            case LOG_SERVICE_SERVER_IDS:
                return TaskObjectType.LOG_SERVICE_SERVER;
            case HOST_ID_BATCHS:
                return TaskObjectType.HOST_BATCH;
            default:
                return TaskObjectType.NONE;
        }
    }

    /**
     * Each row is converted and then enriched by toFullTagDto, which queries live objects and may
     * write the deleted flag back, so this read can update tag rows.
     */
    public List<InstanceFullTag> findFullTagsByTaskIds(Collection<Long> taskIds) {
        List<TaskInstanceTagEntity> tags = taskInstanceTagRepository.findAllByTaskIdIn(taskIds);
        return tags.stream().map(this::toDto)
            .map(this::toFullTagDto).collect(Collectors.toList());
    }

    /**
     * Plain conversion with no lookups and no writes.
     */
    public List<TaskInstanceTag> findTagsByTaskIds(Collection<Long> taskIds) {
        List<TaskInstanceTagEntity> tags = taskInstanceTagRepository.findAllByTaskIdIn(taskIds);
        return tags.stream().map(this::toDto).collect(Collectors.toList());
    }

    public List<TaskInstanceTag> findTagsByNameLike(String keyword) {
        // 对用户输入进行转义，防止通配符注入
        String escapedKeyword = SqlUtils.escapeWildcards(keyword);
        // The keyword is escaped before wrapping in percent signs, so a "_" or "%" typed by the
        // user matches itself instead of acting as a wildcard, and the pattern matches anywhere in
        // the value.
        List<TaskInstanceTagEntity> taskInstanceTags = taskInstanceTagRepository
            .findAllByKeywordLike("%" + escapedKeyword + "%");
        return taskInstanceTags.stream().map(this::toDto).collect(Collectors.toList());
    }

    /**
     * Filters by the specification built from the query parameter and converts rows without
     * enrichment.
     */
    public List<TaskInstanceTag> findTaskTags(TaskInstanceTagQueryParam param) {
        Specification<TaskInstanceTagEntity> specification = buildSpecification(param);
        List<TaskInstanceTagEntity> entities = taskInstanceTagRepository.findAll(specification);
        return entities.stream().map(this::toDto).collect(Collectors.toList());
    }

    /**
     * Same filter with paging; Page.map keeps the page metadata while converting the rows.
     */
    public Page<TaskInstanceTag> findTaskTags(TaskInstanceTagQueryParam param, Pageable pageable) {
        Specification<TaskInstanceTagEntity> specification = buildSpecification(param);
        Page<TaskInstanceTagEntity> entities = taskInstanceTagRepository.findAll(specification, pageable);
        return entities.map(this::toDto);
    }

    /**
     * Groups subtask rows by subtask id and enriches each through toFullTagDto, which may mark
     * rows deleted in the subtask table; subtask ids without rows are absent from the map.
     */
    public Map<Long, List<InstanceFullTag>> findSubtaskFullTags(Collection<Long> subtaskIds) {
        List<SubtaskInstanceTagEntity> allBySubtaskIdIs = subtaskInstanceTagRepository.findAllBySubtaskIdIn(subtaskIds);
        return allBySubtaskIdIs.stream().collect(
                Collectors.groupingBy(SubtaskInstanceTagEntity::getSubtaskId,
                        Collectors.collectingAndThen(
                                Collectors.toList(),
                                list -> list.stream()
                                        .map(entity -> toFullTagDto(this.toDto(entity)))
                                        .collect(Collectors.toList())
                        )
                )
        );
    }

    private Specification<TaskInstanceTagEntity> buildSpecification(TaskInstanceTagQueryParam queryParam) {
        // The lambda runs when the repository evaluates the specification, so the time-range
        // exceptions below are thrown from inside findAll.
        return (root, query, criteriaBuilder) -> {
            List<Predicate> predicatesList = new ArrayList<>();
            // An empty or null name list adds no filter rather than matching nothing.
            if (CollectionUtils.isNotEmpty(queryParam.getTaskNameList())) {
                predicatesList.add(root.get("taskName").in(queryParam.getTaskNameList()));
            }
            if (queryParam.getClusterId() != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("clusterId"), queryParam.getClusterId()));
            }
            if (queryParam.getZoneName() != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("zoneName"), queryParam.getZoneName()));
            }
            if (queryParam.getServerId() != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("serverId"), queryParam.getServerId()));
            }
            if (queryParam.getArbitrationServiceId() != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("arbitrationServiceId"), queryParam.getArbitrationServiceId()));
            }
            if (queryParam.getArbitrationServiceGroupId() != null) {
                predicatesList.add(
                    criteriaBuilder.equal(root.get("arbitrationServiceGroupId"), queryParam.getArbitrationServiceGroupId()));
            }
            if (queryParam.getTenantId() != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("tenantId"), queryParam.getTenantId()));
            }
            if (queryParam.getTenantName() != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("tenantName"), queryParam.getTenantName()));
            }
            if (queryParam.getObproxyClusterId() != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("obproxyClusterId"), queryParam.getObproxyClusterId()));
            }
            if (queryParam.getObproxyServerId() != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("obproxyServerId"), queryParam.getObproxyServerId()));
            }
            if (queryParam.getHostId() != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("hostId"), queryParam.getHostId()));
            }
            if (queryParam.getBinlogClusterId() != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("binlogClusterId"), queryParam.getBinlogClusterId()));
            }
            if (queryParam.getTenantBinlogServiceId() != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("tenantBinlogServiceId"), queryParam.getTenantBinlogServiceId()));
            }
            if (queryParam.getLogserviceClusterId() != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("logserviceClusterId"), queryParam.getLogserviceClusterId()));
            }
            if (queryParam.getLogserviceServerId() != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("logserviceServerId"), queryParam.getLogserviceServerId()));
            }
            // The time range needs both ends or neither. Start 10:00 with end 09:00 fails as
            // invalid, start alone fails as half-filled, and a valid pair matches startTime
            // between them inclusive.
            if (ObjectUtils.allNotNull(queryParam.getStartTime(), queryParam.getEndTime())) {
                if (queryParam.getEndTime().isBefore(queryParam.getStartTime())) {
                    throw new UnexpectedException(ErrorCodes.COMMON_START_END_TIME_NOT_VALID);
                }
                predicatesList.add(criteriaBuilder.between(root.get("startTime"), queryParam.getStartTime(),
                    queryParam.getEndTime()));
            } else if (ObjectUtils.anyNotNull(queryParam.getStartTime(), queryParam.getEndTime())) {
                throw new UnexpectedException(ErrorCodes.COMMON_START_END_TIME_EITHER_FILLED_IN_ALL_OR_NONE);
            }
            // All collected filters are joined with AND; with none, JPA's empty conjunction is
            // true and every row matches.
            Predicate[] predicates = new Predicate[predicatesList.size()];
            return criteriaBuilder.and(predicatesList.toArray(predicates));
        };
    }

    /**
     * Enriches one stored tag with live details. A tag already stored as deleted is returned as
     * converted, with no lookups. Otherwise the object type selects the set helper, and if the
     * result is deleted, the flag is persisted to the task or subtask table so later reads take
     * the short path. This method only writes the flag as true.
     */
    public InstanceFullTag toFullTagDto(InstanceTag tag) {
        InstanceFullTag fullTag = InstanceFullTag.fromTag(tag);
        // 如果是已删除的标签则直接返回
        if (tag.getDeleted() != null && tag.getDeleted()) {
            return fullTag;
        }

        // 处理所有类型标签的填充
        switch (fullTag.getObjectType()) {
            // The object type comes from InstanceFullTag.fromTag and decides which single lookup
            // runs; types not listed keep their stored values.
            case OB_CLUSTER:
                setObClusterTags(fullTag, tag.getClusterId());
                break;

            case OB_ZONE:
                setObZoneTags(fullTag, tag.getClusterId(), tag.getZoneName());
                break;

            case OB_TENANT:
                setObTenantTags(fullTag, tag.getTenantId());
                break;

            case OB_SERVER:
                setObServerTags(fullTag, fullTag.getServerId());
                break;

            case OB_ARBITRATION_SERVICE:
                setArbitrationServiceTags(fullTag, fullTag.getArbitrationServiceId());
                break;

            case OB_ARBITRATION_SERVICE_GROUP:
                setArbitrationServiceGroupTags(fullTag, fullTag.getArbitrationServiceGroupId());
                break;

            case OBPROXY_CLUSTER:
                setObproxyClusterTags(fullTag, tag.getObproxyClusterId());
                break;

            case OBPROXY_SERVER:
                setObProxyServerTags(fullTag, tag.getObproxyServerId());
                break;

            case HOST:
                setHostTags(fullTag, tag.getHostId());
                break;
            // Both lookups can run; when both do, the instance lookup's deleted flag overwrites
            // the service lookup's.
            case TENANT_BINLOG_SERVICE:
                if (tag.getTenantBinlogServiceId() != null) {
                    setTenantBinlogServiceTags(fullTag, tag.getTenantBinlogServiceId());
                }
                if (tag.getBinlogClusterId() != null && tag.getBinlogInstanceName() != null) {
                    setBinlogInstanceTags(fullTag, tag.getBinlogClusterId(), tag.getBinlogInstanceName());
                }
                break;
            case BINGLOG_SERVER:
                setBinlogServerTags(fullTag, tag.getBinlogServerId());
                break;
            case BINGLOG_CLUSTER:
                setBinlogClusterTags(fullTag, tag.getBinlogClusterId());
                break;
            case LOG_SERVICE_CLUSTER:
                setLogServiceClusterTags(fullTag, tag.getLogserviceClusterId());
                break;
            case LOG_SERVICE_SERVER:
                setLogServiceServerTags(fullTag, tag.getLogserviceServerId());
                break;
            default:
                break;
        }

        // Only a flag newly found true here is written back; tags already stored as deleted
        // returned earlier.
        if (fullTag.getDeleted() != null && fullTag.getDeleted()) {
            log.info("Task bounded object is deleted, tagInfo={}, class={}", tag, tag.getClass().getName());
            // The runtime type of the tag picks the table; other InstanceTag types are enriched
            // but not written back.
            if (tag instanceof TaskInstanceTag) {
                taskInstanceTagRepository.updateDeletedById(tag.getId(), true);
            } else if (tag instanceof SubtaskInstanceTag) {
                subtaskInstanceTagRepository.updateDeletedById(tag.getId(), true);
            }
        }
        return fullTag;
    }

    /**
     * Found: name, id and not deleted; missing: only the deleted flag changes, and the stored id
     * stays.
     */
    private void setLogServiceClusterTags(InstanceFullTag fullTag, Long logserviceClusterId) {
        LogServiceClusterEntity logServiceCluster = tagQueryHelper.findLogServiceCluster(logserviceClusterId);
        if (logServiceCluster != null) {
            fullTag.setLogserviceClusterName(logServiceCluster.getName());
            fullTag.setLogserviceClusterId(logserviceClusterId);
            fullTag.setDeleted(false);
        } else {
            fullTag.setDeleted(true);
        }
    }

    /**
     * Refreshes cluster, zone and server from the server's zone; a server without a zone counts as
     * deleted.
     */
    private void setLogServiceServerTags(InstanceFullTag fullTag, Long logserviceServerId) {
        LogServiceServerEntity logServiceServer = tagQueryHelper.findLogServiceServer(logserviceServerId);
        if (logServiceServer != null && logServiceServer.getZone() != null) {
            fullTag.setLogserviceClusterId(logServiceServer.getZone().getCluster().getId());
            fullTag.setLogserviceClusterName(logServiceServer.getZone().getCluster().getName());
            fullTag.setLogserviceZoneName(logServiceServer.getZone().getName());
            fullTag.setLogserviceServerId(logServiceServer.getId());
            fullTag.setDeleted(false);
        } else {
            fullTag.setDeleted(true);
        }
    }

    /**
     * The cluster name is looked up with the stored cluster id; a missing cluster leaves the name
     * unchanged without marking the tag deleted.
     */
    private void setBinlogInstanceTags(InstanceFullTag fullTag, Long binlogClusterId, String binlogInstanceName) {
        BinlogInstanceOverviewEntity binlogInstance = tagQueryHelper.findBinlogInstance(binlogClusterId, binlogInstanceName);
        if (binlogInstance != null) {
            fullTag.setBinlogClusterId(binlogInstance.getBinlogClusterId());
            fullTag.setBinlogInstanceName(binlogInstance.getInstanceName());
            fullTag.setDeleted(false);
            BinlogClusterEntity binlogCluster = tagQueryHelper.findBinlogCluster(binlogClusterId);
            if (binlogCluster != null) {
                fullTag.setBinlogClusterName(binlogCluster.getName());
            }
        } else {
            fullTag.setDeleted(true);
        }
    }

    /**
     * Found service: id and current instance name, not deleted; missing: deleted.
     */
    private void setTenantBinlogServiceTags(InstanceFullTag fullTag, Long tenantBinlogServiceId) {
        ObTenantBinlogServiceEntity tenantBinlogService = tagQueryHelper.findTenantBinlogService(tenantBinlogServiceId);
        if (tenantBinlogService != null) {
            fullTag.setTenantBinlogServiceId(tenantBinlogServiceId);
            fullTag.setDeleted(false);
            fullTag.setBinlogInstanceName(tenantBinlogService.getBinlogInstanceName());
        } else {
            fullTag.setDeleted(true);
        }
    }

    /**
     * Only presence is checked; found sets the id and clears deleted.
     */
    private void setBinlogServerTags(InstanceFullTag fullTag, Long binlogServerId) {
        BinlogServerEntity binlogServer = tagQueryHelper.findBinlogServer(binlogServerId);
        if (binlogServer != null) {
            fullTag.setBinlogServerId(binlogServer.getId());
            fullTag.setDeleted(false);
        } else {
            fullTag.setDeleted(true);
        }
    }

    /**
     * Found cluster: name and id, not deleted; missing: deleted.
     */
    private void setBinlogClusterTags(InstanceFullTag fullTag, Long binlogClusterId) {
        BinlogClusterEntity binlogCluster = tagQueryHelper.findBinlogCluster(binlogClusterId);
        if (binlogCluster != null) {
            fullTag.setBinlogClusterName(binlogCluster.getName());
            fullTag.setBinlogClusterId(binlogClusterId);
            fullTag.setDeleted(false);
        } else {
            fullTag.setDeleted(true);
        }
    }

    /**
     * Attaches each instance's task-level tags, with one query per instance. It uses getFullTags,
     * which refreshes only cluster and tenant tags and writes nothing back, rather than
     * toFullTagDto.
     */
    void appendTags(List<BasicTaskInstance> instances) {
        for (BasicTaskInstance instance : instances) {
            List<TaskInstanceTagEntity> tags = taskInstanceTagRepository.findAllByTaskId(instance.getId());
            List<InstanceFullTag> fullTags = getFullTags(
                tags.stream().map(this::toDto).collect(Collectors.toList()));
            mergeTags(instance, fullTags);
        }
    }

    /**
     * Collects the instance's subtask ids, ignoring null entries, fetches their rows in one query,
     * and merges them into the instance's own tag list rather than into the subtasks.
     */
    void appendSubTaskTags(List<BasicTaskInstance> instances) {
        for (BasicTaskInstance instance : instances) {
            List<BasicSubtaskInstance> subtaskInstances = instance.getSubtasks();
            List<Long> subtaskIds = CollectionUtils.emptyIfNull(subtaskInstances).stream()
                    .filter(Objects::nonNull)
                    .map(BasicSubtaskInstance::getId)
                    .collect(Collectors.toList());
            // Instances with no subtasks skip the query.
            if (subtaskIds.isEmpty()) {
                continue;
            }
            List<SubtaskInstanceTagEntity> subTags = subtaskInstanceTagRepository
                    .findAllBySubtaskIdIn(subtaskIds);
            List<InstanceFullTag> fullTags = getFullTags(
                    CollectionUtils.emptyIfNull(subTags).stream()
                    .filter(Objects::nonNull)
                    .map(this::toDto)
                    .collect(Collectors.toList()));
            mergeTags(instance, fullTags);
        }
    }

    /**
     * Adds new tags to the instance's list without duplicates. Null or empty new tags leave the
     * list as it is; a null existing list becomes the distinct new tags in their order.
     */
    private void mergeTags(BasicTaskInstance instance, List<InstanceFullTag> newTags) {
        if (newTags == null || newTags.isEmpty()) {
            return;
        }
        List<InstanceFullTag> existingTags = instance.getTags();
        if (existingTags == null) {
            List<InstanceFullTag> tagList = newTags.stream().distinct().collect(Collectors.toList());
            instance.setTags(tagList);
            return;
        }

        // 使用 Set 合并标签，避免重复，对象需要实现equals和hashcode方法
        Set<InstanceFullTag> mergedTags = new HashSet<>(existingTags);
        // The union goes through a HashSet, so the resulting list order does not follow either
        // input.
        mergedTags.addAll(newTags);
        instance.setTags(new ArrayList<>(mergedTags));
    }

    /**
     * Converts rows without persisting anything; only cluster and tenant tags are looked up to
     * refresh their deleted flag and details, and every other type keeps its stored values.
     */
    private List<InstanceFullTag> getFullTags(List<InstanceTag> tags) {
        List<InstanceFullTag> fullTags = new ArrayList<>();
        for (InstanceTag tag : tags) {
            InstanceFullTag fullTag = InstanceFullTag.fromTag(tag);
            // 如果集群或租户被删除则fullTag.deleted应该为true
            if (fullTag.getObjectType() == TaskObjectType.OB_CLUSTER) {
                setObClusterTags(fullTag, fullTag.getClusterId());
            } else if (fullTag.getObjectType() == TaskObjectType.OB_TENANT) {
                setObTenantTags(fullTag, fullTag.getTenantId());
            }
            fullTags.add(fullTag);
        }
        return fullTags;
    }

    /**
     * Only the deleted flag is recomputed from host presence.
     */
    private void setHostTags(InstanceFullTag tag, Long hostId) {
        HostOverviewEntity hostOpt = tagQueryHelper.findHost(hostId);
        tag.setDeleted(hostOpt == null);
    }

    /**
     * Only the deleted flag is recomputed from cluster presence.
     */
    private void setObproxyClusterTags(InstanceFullTag tag, Long obproxyClusterId) {
        ObproxyClusterEntity obproxyCluster = tagQueryHelper.findObproxyCluster(obproxyClusterId);
        tag.setDeleted(obproxyCluster == null);
    }

    /**
     * Only the deleted flag is recomputed from server presence.
     */
    private void setObProxyServerTags(InstanceFullTag tag, Long obproxyServerId) {
        ObproxyServerEntity obproxyServer = tagQueryHelper.findObproxyServer(obproxyServerId);
        tag.setDeleted(obproxyServer == null);
    }

    /**
     * Cluster fields come from the tenant's cluster through doSetObClusterInfo, which does not
     * touch the deleted flag, so a tenant whose cluster is missing is still not deleted.
     */
    private void setObTenantTags(InstanceFullTag tag, Long tenantId) {
        ObTenantOverview obTenant = tagQueryHelper.findObTenant(tenantId);
        if (obTenant != null) {
            doSetObClusterInfo(tag, obTenant.getClusterId());
            tag.setObTenantId(obTenant.getObTenantId());
            tag.setTenantMode(obTenant.getMode());
            tag.setTenantRole(obTenant.getRole());
            tag.setDeleted(false);
        } else {
            tag.setDeleted(true);
        }
    }

    /**
     * The zone's own cluster id is used for the cluster details; a missing zone marks the tag
     * deleted.
     */
    private void setObZoneTags(InstanceFullTag tag, Long clusterId, String zoneName) {
        ObZoneOverview obZone = tagQueryHelper.findObZone(clusterId, zoneName);
        if (obZone != null) {
            doSetObClusterInfo(tag, obZone.getClusterId());
            tag.setDeleted(false);
        } else {
            tag.setDeleted(true);
        }
    }

    /**
     * Only presence decides the flag here, while appendClusterInfo on the write side also treats
     * MOVED_OUT status as deleted.
     */
    private void setObClusterTags(InstanceFullTag tag, Long clusterId) {
        ObClusterOverviewEntity obCluster = tagQueryHelper.findObCluster(clusterId);
        if (obCluster != null) {
            tag.setObClusterId(obCluster.getObClusterId());
            tag.setClusterType(obCluster.getType());
            tag.setDeleted(false);
            tag.setObVersion(obCluster.getObVersion());
        } else {
            tag.setDeleted(true);
        }
    }

    /**
     * Found: id and server port, not deleted; missing: deleted.
     */
    private void setArbitrationServiceTags(InstanceFullTag tag, Long arbitrationServiceId) {
        ArbitrationServiceOverview service = tagQueryHelper.findArbitrationService(arbitrationServiceId);
        if (service != null) {
            tag.setArbitrationServiceId(arbitrationServiceId);
            tag.setArbitrationServiceSvrPort(service.getSvrPort());
            tag.setDeleted(false);
        } else {
            tag.setDeleted(true);
        }
    }

    /**
     * Found: id and name, not deleted; missing: deleted.
     */
    private void setArbitrationServiceGroupTags(InstanceFullTag tag, Long groupId) {
        ArbitrationServiceGroupEntity group = tagQueryHelper.findArbitrationServiceGroup(groupId);
        if (group != null) {
            tag.setArbitrationServiceGroupId(groupId);
            tag.setArbitrationServiceGroupName(group.getName());
            tag.setDeleted(false);
        } else {
            tag.setDeleted(true);
        }
    }

    private void setObServerTags(InstanceFullTag tag, Long obServerId) {
        ObServerOverview obServerOv = tagQueryHelper.findObServer(obServerId);

        if (obServerOv != null) {
            doSetObClusterInfo(tag, obServerOv.getClusterId());
            // Set after doSetObClusterInfo, so the server's own version replaces the cluster
            // version on the tag.
            tag.setObVersion(obServerOv.getVersion());
            tag.setDeleted(false);
        } else {
            tag.setDeleted(true);
        }
    }

    /**
     * A missing cluster leaves the tag's cluster fields and deleted flag unchanged; callers decide
     * the flag from their own lookup.
     */
    private void doSetObClusterInfo(InstanceFullTag tag, Long clusterId) {
        ObClusterOverviewEntity obCluster = tagQueryHelper.findObCluster(clusterId);
        if (obCluster != null) {
            tag.setObClusterId(obCluster.getObClusterId());
            tag.setClusterType(obCluster.getType());
            tag.setObVersion(obCluster.getObVersion());
        }
    }

    /**
     * Picks the most specific OB object, in this order: server, tenant, restore cluster with
     * tenant name, cluster with zone, then cluster alone. For example, CLUSTER_ID 1 with TENANT_ID
     * 9 takes only the tenant path, and the cluster fields come from tenant 9's cluster rather
     * than from id 1.
     */
    private void appendClusterInfoIfExist(TaskInstanceTagEntity entity, Argument argument) {
        Optional<Long> obServerIdOpt = getLong(argument, ContextKey.SERVER_ID);
        if (obServerIdOpt.isPresent()) {
            appendObServerInfo(entity, obServerIdOpt.get());
            return;
        }
        Optional<Long> tenantIdOpt = getLong(argument, ContextKey.TENANT_ID);
        if (tenantIdOpt.isPresent()) {
            appendTenantInfo(entity, tenantIdOpt.get());
            return;
        }
        // Restore keys are read by plain string names, and parseLong throws on a non-numeric
        // restore cluster id.
        Optional<Long> restoreClusterIdOpt = Optional.ofNullable(argument.get("restoreClusterId")).map(Long::parseLong);
        Optional<String> restoreTenantNameOpt = Optional.ofNullable(argument.get("restoreTenantName"));
        if (restoreClusterIdOpt.isPresent() && restoreTenantNameOpt.isPresent()) {
            appendRestoreTenantInfo(entity, restoreClusterIdOpt.get(), restoreTenantNameOpt.get());
            return;
        }

        Optional<Long> clusterIdOpt = getLong(argument, ContextKey.CLUSTER_ID);
        Optional<String> zoneNameOpt = getZoneName(argument);
        if (clusterIdOpt.isPresent() && zoneNameOpt.isPresent()) {
            appendZoneInfo(entity, clusterIdOpt.get(), zoneNameOpt.get());
            return;
        }
        // With no zone match, CLUSTER_ID is used if present, else a restore cluster id that came
        // without a tenant name.
        clusterIdOpt.or(() -> restoreClusterIdOpt).ifPresent(aLong -> appendClusterInfo(entity, aLong));
    }

    /**
     * An obproxy server id wins over a cluster id, because the server path fills the cluster from
     * the server record.
     */
    private void appendObproxyInfoIfExist(TaskInstanceTagEntity entity, Argument argument) {
        Optional<Long> obproxyServerIdOpt = getLong(argument, ContextKey.OBPROXY_SERVER_ID);
        if (obproxyServerIdOpt.isPresent()) {
            appendObproxyServerInfo(entity, obproxyServerIdOpt.get());
            return;
        }
        Optional<Long> obproxyClusterIdOpt = getLong(argument, ContextKey.OBPROXY_CLUSTER_ID);
        obproxyClusterIdOpt.ifPresent(aLong -> appendObproxyClusterInfo(entity, aLong));
    }

    /**
     * Runs independently of the cluster helpers, so its deleted flag overwrites theirs when the
     * key is present.
     */
    private void appendArbitrationServiceIfExist(TaskInstanceTagEntity entity, Argument argument) {
        Optional<Long> arbitrationServiceIdOpt = getLong(argument, ContextKey.ARBITRATION_SERVICE_ID);
        if (!arbitrationServiceIdOpt.isPresent()) {
            return;
        }
        appendArbitrationService(entity, arbitrationServiceIdOpt.get());
    }

    private void appendArbitrationServiceGroupIfExist(TaskInstanceTagEntity entity, Argument argument) {
        Optional<Long> arbitrationServiceGroupIdOpt = getLong(argument, ContextKey.ARBITRATION_SERVICE_GROUP_ID);
        if (!arbitrationServiceGroupIdOpt.isPresent()) {
            return;
        }
        appendArbitrationServiceGroup(entity, arbitrationServiceGroupIdOpt.get());
    }

    /**
     * Host id and IP come straight from the service record, without a host lookup, and the deleted
     * flag depends only on whether the service exists; the id is kept either way.
     */
    private void appendArbitrationService(TaskInstanceTagEntity entity, Long arbitrationServiceId) {
        ArbitrationServiceOverview service = tagQueryHelper.findArbitrationService(arbitrationServiceId);
        if (service != null) {
            entity.setArbitrationServicePort(service.getSvrPort());
            entity.setHostId(service.getHostId());
            entity.setSvrIp(service.getSvrIp());
        }
        entity.setArbitrationServiceId(arbitrationServiceId);
        entity.setDeleted(service == null);
    }

    /**
     * The group id is kept whether or not the group exists; the flag depends only on the group
     * lookup.
     */
    private void appendArbitrationServiceGroup(TaskInstanceTagEntity entity, Long arbitrationServiceGroupId) {
        ArbitrationServiceGroupEntity group = tagQueryHelper.findArbitrationServiceGroup(arbitrationServiceGroupId);
        if (group != null) {
            entity.setArbitrationServiceGroupName(group.getName());
        }
        entity.setArbitrationServiceGroupId(arbitrationServiceGroupId);
        entity.setDeleted(group == null);
    }

    /**
     * The deleted flag is cleared before the host lookup, so a missing host ends with this row
     * marked deleted.
     */
    private void appendObproxyServerInfo(BaseTagEntity entity, Long obproxyServerId) {
        ObproxyServerEntity obproxyServer = tagQueryHelper.findObproxyServer(obproxyServerId);
        if (obproxyServer != null) {
            entity.setObproxyClusterId(obproxyServer.getCluster().getId());
            entity.setObproxyClusterName(obproxyServer.getCluster().getName());
            entity.setObproxyServerId(obproxyServerId);
            entity.setDeleted(false);
            appendHostInfo(entity, obproxyServer.getHostId());
        } else {
            entity.setObproxyServerId(obproxyServerId);
            entity.setDeleted(true);
        }
    }

    /**
     * Found cluster: id, name, not deleted; missing: id kept and marked deleted.
     */
    private void appendObproxyClusterInfo(TaskInstanceTagEntity entity, Long obproxyClusterId) {
        ObproxyClusterEntity obproxyCluster = tagQueryHelper.findObproxyCluster(obproxyClusterId);
        if (obproxyCluster != null) {
            entity.setObproxyClusterId(obproxyClusterId);
            entity.setObproxyClusterName(obproxyCluster.getName());
            entity.setDeleted(false);
        } else {
            entity.setObproxyClusterId(obproxyClusterId);
            entity.setDeleted(true);
        }
    }

    /**
     * Runs after the OB, proxy and arbitration helpers in doSaveTaskInstanceTags, so HOST_ID
     * overrides any host and deleted flag they set.
     */
    private void appendHostInfoIfExist(TaskInstanceTagEntity entity, Argument argument) {
        Optional<Long> hostIdOpt = getLong(argument, ContextKey.HOST_ID);
        hostIdOpt.ifPresent(aLong -> appendHostInfo(entity, aLong));
    }

    private void appendClusterInfo(TaskInstanceTagEntity entity, Long clusterId) {
        ObClusterOverviewEntity clusterOv = tagQueryHelper.findObCluster(clusterId);
        if (clusterOv != null) {
            entity.setClusterId(clusterId);
            entity.setObClusterId(clusterOv.getObClusterId());
            entity.setClusterName(clusterOv.getName());
            // A cluster that still exists but has status MOVED_OUT is recorded as deleted.
            entity.setDeleted(clusterOv.getStatus().equals(ObClusterStatus.MOVED_OUT));
        } else {
            entity.setClusterId(clusterId);
            entity.setDeleted(true);
        }
    }

    private void appendZoneInfo(BaseTagEntity entity, Long clusterId, String zoneName) {
        ObZoneOverview obZoneOv = tagQueryHelper.findObZone(clusterId, zoneName);
        if (obZoneOv != null) {
            // Cluster details come from the zone's own cluster id. If that cluster is missing, the
            // cluster fields stay unset but the row is still not deleted; a missing zone keeps the
            // requested cluster id and zone name and is marked deleted.
            ObClusterOverviewEntity clusterOv = tagQueryHelper.findObCluster(obZoneOv.getClusterId());
            if (clusterOv != null) {
                entity.setClusterId(clusterOv.getId());
                entity.setObClusterId(clusterOv.getObClusterId());
                entity.setClusterName(clusterOv.getName());
            }
            entity.setZoneName(zoneName);
            entity.setDeleted(false);
        } else {
            entity.setClusterId(clusterId);
            entity.setZoneName(zoneName);
            entity.setDeleted(true);
        }
    }

    /**
     * Cluster details come from the tenant's cluster; a missing cluster leaves them unset without
     * affecting the flag.
     */
    private void appendTenantInfo(BaseTagEntity entity, Long tenantId) {
        ObTenantOverview obTenantOv = tagQueryHelper.findObTenant(tenantId);
        if (obTenantOv != null) {
            ObClusterOverviewEntity obCluster = tagQueryHelper.findObCluster(obTenantOv.getClusterId());
            if (obCluster != null) {
                entity.setClusterId(obCluster.getId());
                entity.setObClusterId(obCluster.getObClusterId());
                entity.setClusterName(obCluster.getName());
            }
            entity.setTenantId(tenantId);
            entity.setObTenantId(obTenantOv.getObTenantId());
            entity.setTenantName(obTenantOv.getName());
            // A tenant that still exists but has status MOVED_OUT is recorded as deleted.
            entity.setDeleted(obTenantOv.getStatus().equals(TenantStatus.MOVED_OUT));
        } else {
            entity.setTenantId(tenantId);
            entity.setDeleted(true);
        }
    }

    /**
     * Only the cluster is resolved and the tenant name copied; no tenant id is set, and the
     * deleted flag is left as it was, null on a fresh entity.
     */
    private void appendRestoreTenantInfo(BaseTagEntity entity, Long restoreClusterId, String restoreTenantName) {
        ObClusterOverviewEntity obCluster = tagQueryHelper.findObCluster(restoreClusterId);
        if (obCluster != null) {
            entity.setClusterId(obCluster.getId());
            entity.setObClusterId(obCluster.getObClusterId());
            entity.setClusterName(obCluster.getName());
        }
        entity.setTenantName(restoreTenantName);
    }

    /**
     * Cluster fields come from the server's cluster, and the zone name from the server record.
     */
    private void appendObServerInfo(BaseTagEntity entity, Long serverId) {
        ObServerOverview obServerOv = tagQueryHelper.findObServer(serverId);
        if (obServerOv != null) {
            ObClusterOverviewEntity obCluster = tagQueryHelper.findObCluster(obServerOv.getClusterId());
            if (obCluster != null) {
                entity.setClusterId(obCluster.getId());
                entity.setObClusterId(obCluster.getObClusterId());
                entity.setClusterName(obCluster.getName());
            }
            entity.setZoneName(obServerOv.getZoneName());
            entity.setServerId(obServerOv.getId());
            entity.setDeleted(false);
            // Runs after the flag was cleared, so a missing host ends with the row marked deleted.
            appendHostInfo(entity, obServerOv.getHostId());
        } else {
            entity.setServerId(serverId);
            entity.setDeleted(true);
        }

    }

    /**
     * Sets the deleted flag on every call, so a caller's final flag depends on whether it sets its
     * own flag before or after this call.
     */
    private void appendHostInfo(BaseTagEntity entity, Long hostId) {
        HostOverviewEntity hostOv = tagQueryHelper.findHost(hostId);
        if (hostOv != null) {
            entity.setHostId(hostOv.getId());
            entity.setSvrIp(hostOv.getInnerIpAddress());
            entity.setDeleted(false);
        } else {
            entity.setHostId(hostId);
            entity.setDeleted(true);
        }
    }

    /**
     * An absent key gives an empty Optional, and "42" gives 42; a present but non-numeric value
     * throws NumberFormatException instead of giving empty.
     */
    private Optional<Long> getLong(Argument argument, ContextKey key) {
        return Optional.ofNullable(argument.get(key)).map(Long::parseLong);
    }

    /**
     * Zone name as stored, with no trimming; absent gives empty.
     */
    private Optional<String> getZoneName(Argument argument) {
        return Optional.ofNullable(argument.get(ContextKey.ZONE_NAME));
    }

    /**
     * Binlog instance name as stored; absent gives empty.
     */
    private Optional<String> getBinlogInstanceName(Argument argument) {
        return Optional.ofNullable(argument.get(ContextKey.BINLOG_INSTANCE_NAME));
    }

    /**
     * Copies each stored column into the task DTO, including database and table names, which only
     * task rows carry. Its TaskInstanceTag result is what routes toFullTagDto's deleted write-back
     * to the task table.
     */
    private TaskInstanceTag toDto(TaskInstanceTagEntity tagEntity) {
        return TaskInstanceTag.builder()
            .id(tagEntity.getId())
            .taskId(tagEntity.getTaskId())
            .clusterName(tagEntity.getClusterName())
            .clusterId(tagEntity.getClusterId())
            .obClusterId(tagEntity.getObClusterId())
            .zoneName(tagEntity.getZoneName())
            .tenantName(tagEntity.getTenantName())
            .tenantId(tagEntity.getTenantId())
            .obTenantId(tagEntity.getObTenantId())
            .serverId(tagEntity.getServerId())
            .arbitrationServiceId(tagEntity.getArbitrationServiceId())
            .arbitrationServicePort(tagEntity.getArbitrationServicePort())
            .arbitrationServiceGroupId(tagEntity.getArbitrationServiceGroupId())
            .arbitrationServiceGroupName(tagEntity.getArbitrationServiceGroupName())
            .obproxyClusterId(tagEntity.getObproxyClusterId())
            .obproxyClusterName(tagEntity.getObproxyClusterName())
            .obproxyServerId(tagEntity.getObproxyServerId())
            .hostId(tagEntity.getHostId())
            .svrIp(tagEntity.getSvrIp())
            .deleted(tagEntity.getDeleted())
            .createTime(tagEntity.getCreateTime())
            .binlogClusterId(tagEntity.getBinlogClusterId())
            .binlogClusterName(tagEntity.getBinlogClusterName())
            .binlogServerId(tagEntity.getBinlogServerId())
            .tenantBinlogServiceId(tagEntity.getTenantBinlogServiceId())
            .binlogInstanceName(tagEntity.getBinlogInstanceName())
            .databaseName(tagEntity.getDatabaseName())
            .tableName(tagEntity.getTableName())
            .logserviceClusterName(tagEntity.getLogserviceClusterName())
            .logserviceClusterId(tagEntity.getLogserviceClusterId())
            .logserviceZoneName(tagEntity.getLogserviceZoneName())
            .logserviceServerId(tagEntity.getLogserviceServerId())
            .build();
    }

    /**
     * Copies a subtask row into its DTO; the SubtaskInstanceTag type is what routes toFullTagDto's
     * deleted write-back to the subtask table.
     */
    private SubtaskInstanceTag toDto(SubtaskInstanceTagEntity entity) {
        return SubtaskInstanceTag.builder()
                .id(entity.getId())
                .subtaskId(entity.getSubtaskId())
                .clusterName(entity.getClusterName())
                .clusterId(entity.getClusterId())
                .obClusterId(entity.getObClusterId())
                .zoneName(entity.getZoneName())
                .tenantName(entity.getTenantName())
                .tenantId(entity.getTenantId())
                .obTenantId(entity.getObTenantId())
                .serverId(entity.getServerId())
                .arbitrationServiceId(entity.getArbitrationServiceId())
                .arbitrationServicePort(entity.getArbitrationServicePort())
                .arbitrationServiceGroupId(entity.getArbitrationServiceGroupId())
                .arbitrationServiceGroupName(entity.getArbitrationServiceGroupName())
                .obproxyClusterId(entity.getObproxyClusterId())
                .obproxyClusterName(entity.getObproxyClusterName())
                .obproxyServerId(entity.getObproxyServerId())
                .hostId(entity.getHostId())
                .svrIp(entity.getSvrIp())
                .deleted(entity.getDeleted())
                .createTime(entity.getCreateTime())
                .binlogServerId(entity.getBinlogServerId())
                .binlogClusterId(entity.getBinlogClusterId())
                .binlogClusterName(entity.getBinlogClusterName())
                .tenantBinlogServiceId(entity.getTenantBinlogServiceId())
                .binlogInstanceName(entity.getBinlogInstanceName())
                .logserviceClusterName(entity.getLogserviceClusterName())
                .logserviceClusterId(entity.getLogserviceClusterId())
                .logserviceZoneName(entity.getLogserviceZoneName())
                .logserviceServerId(entity.getLogserviceServerId())
                .build();
    }

}
