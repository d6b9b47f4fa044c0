/*
 * Manages scheduled tasks stored through TaskDefinitionManager. It creates, updates, enables,
 * disables, deletes and manually triggers them, lists them and their run instances, previews
 * upcoming run times and lists resource templates. Each write first passes validateParam, which
 * checks name, schedule, resource targets and template parameters, and then is turned into a
 * create or update request. Listings build a JPA Specification that combines task type, keyword,
 * template, status and access filters, and then convert the rows with toDTOList, which batches the
 * user, statistics and template-name lookups. Permissions are checked through ResourceFilterHelper
 * using SCHEDULE_TASK:READ, SCHEDULE_TASK:UPDATE and TENANT:UPDATE.
 */
package com.veldevel.ocp.service.schedule;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.cron.CronExpression;
import com.veldevel.ocp.core.cron.CronExpressionFactory;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskDefinitionEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.acl.model.ResourceArrayList;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.core.security.organization.ResourceManager;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.ExecutorBlockStrategy;
import com.veldevel.ocp.core.task.engine.constants.ExpireStrategy;
import com.veldevel.ocp.core.task.engine.constants.ScheduleTaskType;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionGroup;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.manager.TaskDefinitionManager;
import com.veldevel.ocp.core.task.engine.model.CreateTaskRequest;
import com.veldevel.ocp.core.task.engine.model.ExpireStrategyInfo;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;
import com.veldevel.ocp.core.task.engine.model.UpdateTaskRequest;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.PageableUtils;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.iam.user.UserDaoManager;
import com.veldevel.ocp.service.schedule.model.DatabaseScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceType;
import com.veldevel.ocp.service.schedule.model.ScheduleTask;
import com.veldevel.ocp.service.schedule.model.ScheduleTaskInstance;
import com.veldevel.ocp.service.schedule.model.ScheduleTaskParam;
import com.veldevel.ocp.service.schedule.model.TableScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.TaskTemplate;
import com.veldevel.ocp.service.schedule.model.TaskTemplateParamComponentType;
import com.veldevel.ocp.service.schedule.model.TaskTemplateParameter;
import com.veldevel.ocp.service.schedule.model.TenantScheduleResourceParam;
import com.veldevel.ocp.service.schedule.util.ScheduleResourceParamHelper;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.TaskTemplateManager;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.model.WrappedTaskInstance;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no mutable state of its own: the two constant fields and the injected collaborators are
 * only read, so each call depends only on its arguments, the current user and stored data.
 */
@Slf4j
@Service
public class ScheduleTaskService {

    /**
     * Permission action required on every tenant that a resource-ops task targets, whether the
     * tenants are named directly or through databases or tables.
     */
    private final String TENANT_UPDATE_ACTION = "TENANT:UPDATE";
    private final Pattern TASK_NAME_PATTERN =
            Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z][\\u4e00-\\u9fa5a-zA-Z0-9_]{0,30}[\\u4e00-\\u9fa5a-zA-Z0-9]$");

    @Resource
    private TaskDefinitionManager taskDefinitionManager;

    @Resource
    private AuthenticationFacade authenticationFacade;

    @Resource
    private TaskService taskService;

    @Resource
    private UserDaoManager userDaoManager;

    @Resource
    private OrganizationResourceManager organizationResourceManager;

    @Resource
    private ResourceFilterHelper resourceFilterHelper;

    @Resource
    private ScheduleResourceParamHelper scheduleResourceParamHelper;

    @Resource
    private TaskTemplateManager taskTemplateManager;

    @Resource
    private ScheduleResourceTemplateRegistry scheduleResourceTemplateRegistry;

    @Resource
    private ResourceManager resourceManager;

    @Resource
    private I18nService i18nService;

    @Resource
    private PropertyManager propertyManager;
    @Transactional(rollbackFor = Throwable.class)
    @DistributedLock(name = "create-schedule-task-", key = "#scheduleTaskParam.name")
    public ScheduleTask createScheduleTask(ScheduleTaskParam scheduleTaskParam) {
        // Validation runs before the uniqueness check and before any write, so a malformed request
        // never reaches the task store.
        validateParam(scheduleTaskParam);
        validateTaskNameNotExists(scheduleTaskParam.getName());

        CreateTaskRequest createTaskRequest = toCreateTaskRequest(scheduleTaskParam);
        // The definition is created first because the organization binding below needs its
        // generated id. The transaction rolls back on any Throwable, so a failure while binding
        // also undoes the creation.
        TaskDefinition taskDefinition = taskDefinitionManager.createTask(createTaskRequest);

        // Binding the new id to the caller's organization is what later makes it appear in
        // SCHEDULE_TASK access lists, which both listings use.
        organizationResourceManager.addResourceForCurrentOrganization(ResourceType.SCHEDULE_TASK,
                taskDefinition.getId());

        return toDTO(taskDefinition);
    }

    @Transactional(rollbackFor = Throwable.class)
    @DistributedLock(name = "update-schedule-task-", key = "#scheduleTaskParam.name")
    public ScheduleTask updateScheduleTask(Long id, ScheduleTaskParam scheduleTaskParam) {
        // The current definition is loaded before the update because validateUpdateAllowed and
        // determineUpdateStatus need its old schedule and status.
        TaskDefinition currentTask = taskDefinitionManager.nullSafeGetTask(id);

        checkScheduleTaskAccess(id, true);

        validateParam(scheduleTaskParam);

        // A one-time task whose run time has already passed is rejected here, before anything is
        // written.
        validateUpdateAllowed(currentTask);

        // The task's own id is excluded, so keeping the same name on update is allowed.
        validateTaskNameNotExists(scheduleTaskParam.getName(), id);

        // The request carries no status, so the status in the parameter is ignored on update and
        // is settled by the step below.
        UpdateTaskRequest updateTaskRequest = toUpdateTaskRequest(id, scheduleTaskParam);

        TaskDefinition taskDefinition = taskDefinitionManager.updateTask(updateTaskRequest);

        // A DISABLED task stays DISABLED and any other status becomes NORMAL. When that differs
        // from the old status, for example a status that is neither NORMAL nor DISABLED, the task
        // is re-enabled and reloaded so the returned DTO shows the new status.
        TaskDefinitionStatus newStatus = determineUpdateStatus(currentTask);
        if (!newStatus.equals(currentTask.getStatus())) {
            doEnableOrDisable(id, newStatus);
            taskDefinition = taskDefinitionManager.nullSafeGetTask(id);
        }

        return toDTO(taskDefinition);
    }

    @Transactional(rollbackFor = Throwable.class)
    public ScheduleTask enableOrDisableTask(Long id, TaskDefinitionStatus status) {
        checkScheduleTaskAccess(id, true);

        // The null check comes after the access check, so a caller without UPDATE rights gets a
        // forbidden error even when the status is missing.
        ExceptionUtils.illegalArgs(status != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "status");

        // Only NORMAL and DISABLED are accepted; any other status throws an illegal-argument error
        // from doEnableOrDisable.
        doEnableOrDisable(id, status);

        TaskDefinition taskDefinition = taskDefinitionManager.nullSafeGetTask(id);

        return toDTO(taskDefinition);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void deleteScheduleTask(Long id) {
        checkScheduleTaskAccess(id, true);

        // Needs only UPDATE access on the id. The row is handed to logicDeleteTask, and
        // listScheduleTasks hides DELETED rows unless a status filter asks for them.
        taskDefinitionManager.logicDeleteTask(id);
    }

    public ScheduleTask getScheduleTask(Long id) {
        // The definition is loaded before the READ access check, so the lookup runs first for any
        // id.
        TaskDefinition taskDefinition = taskDefinitionManager.nullSafeGetTask(id);
        checkScheduleTaskAccess(id, false);

        return toDTO(taskDefinition);
    }

    @Transactional(rollbackFor = Throwable.class)
    public WrappedTaskInstance triggerScheduleTask(Long id) {
        taskDefinitionManager.nullSafeGetTask(id);

        checkScheduleTaskAccess(id, true);

        // Run creation is delegated to TaskService; this method only checks that the definition is
        // loaded and that the caller may update it.
        return taskService.manualTriggerTask(id);
    }

    public Page<ScheduleTaskInstance> listScheduleTaskInstances(String keyword, String keywordMatchType, String status,
            List<String> templateNames, Pageable pageable) {

        // Permission is resolved once here. listTaskDefinitions applies the same READ filter again
        // inside its Specification.
        ResourceArrayList accessibleResources = resourceFilterHelper.getAccessibleResources("SCHEDULE_TASK:READ");

        // A null result, or an empty list that does not grant all resources, means the caller can
        // read nothing, so no query is issued.
        if (accessibleResources == null || (accessibleResources.isEmpty() && !accessibleResources.isAllResource())) {
            return Page.empty();
        }

        // Definitions are fetched unpaged and with excludeDeleted false, so runs of deleted tasks
        // still match. The status argument is null here because status filters runs, not
        // definitions. Paging is applied only to the run query below.
        Page<TaskDefinition> taskDefinitionPage =
                listTaskDefinitions(keyword, isExactMatch(keywordMatchType), null, templateNames,
                        false, Pageable.unpaged());

        List<Long> matchedTaskDefinitionIds = taskDefinitionPage.getContent().stream()
                .map(TaskDefinition::getId).toList();

        List<Long> taskDefinitionIdList;
        // When the caller can read all resources, the keyword and template matches are used as
        // they are. Otherwise they are intersected with the accessible ids through a HashSet. For
        // example, matches [1, 2, 3] with access [2, 3, 9] leave [2, 3].
        if (accessibleResources.isAllResource()) {
            taskDefinitionIdList = matchedTaskDefinitionIds;
        } else {
            Set<Long> accessibleSet = new HashSet<>(accessibleResources);
            taskDefinitionIdList = matchedTaskDefinitionIds.stream()
                    .filter(accessibleSet::contains)
                    .collect(Collectors.toList());
        }

        if (CollectionUtils.isEmpty(taskDefinitionIdList)) {
            return Page.empty();
        }

        // The status filter and the caller's Pageable apply to run instances, not to definitions.
        Page<BasicTaskInstance> taskInstacnePage = queryTaskInstances(status, taskDefinitionIdList, pageable);
        if (!taskInstacnePage.hasContent()) {
            return Page.empty();
        }

        return taskInstacnePage.map(this::toScheduleTaskInstance);
    }

    /**
     * Maps a target status onto the manager call: DISABLED disables, NORMAL enables, and anything
     * else throws an illegal-argument error.
     */
    private void doEnableOrDisable(Long id, TaskDefinitionStatus newStatus) {
        if (newStatus.equals(TaskDefinitionStatus.DISABLED)) {
            taskDefinitionManager.disableTask(id);
        } else if (newStatus.equals(TaskDefinitionStatus.NORMAL)) {
            taskDefinitionManager.enableTask(id);
        } else {
            throw ExceptionUtils.newException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, newStatus);
        }
    }

    private Page<BasicTaskInstance> queryTaskInstances(String status,
                                                        List<Long> taskDefinitionIdList,
                                                        Pageable pageable) {
        // Runs are always restricted to TaskType.SCHEDULE_TASK, and the status string is passed
        // through as given.
        TaskInstanceQueryParam.TaskInstanceQueryParamBuilder paramBuilder =
                TaskInstanceQueryParam.builder()
                        .status(status)
                        .type(TaskType.SCHEDULE_TASK);

        // A null id list adds no definition filter. The only caller passes a non-empty list.
        if (taskDefinitionIdList != null) {
            paramBuilder.taskDefinitionIdList(taskDefinitionIdList);
        }

        TaskInstanceQueryParam queryParam = paramBuilder.build();
        return taskService.listBasicTaskInstances(queryParam, pageable);
    }

    /**
     * Builds the run DTO from the instance and from the definition attached to it, not from the
     * current definition. Template code, template name and the argument-derived fields therefore
     * reflect that attached copy.
     */
    private ScheduleTaskInstance toScheduleTaskInstance(BasicTaskInstance basicTaskInstance) {
        if (basicTaskInstance == null) {
            return null;
        }

        TaskDefinition historicalTaskDefinition = basicTaskInstance.getTaskDefinition();
        ScheduleTaskInstance.ScheduleTaskInstanceBuilder builder = ScheduleTaskInstance.builder()
                .id(basicTaskInstance.getId())
                .creator(basicTaskInstance.getCreator())
                .status(basicTaskInstance.getStatus())
                .startTime(basicTaskInstance.getStartTime())
                .finishTime(basicTaskInstance.getFinishTime())
                .expectedScheduleTime(basicTaskInstance.getExpectedScheduleTime())
                .tags(basicTaskInstance.getTags())
                .type(basicTaskInstance.getType())
                .templateCode(historicalTaskDefinition.getTemplateName())
                .templateName(historicalTaskDefinition.getTemplateNameI18n())
                .taskDefinition(historicalTaskDefinition);

        // Resource type, resource parameter and template parameters are all decoded from the
        // Argument entries written by buildArgument.
        Argument arguments = historicalTaskDefinition.getArguments();

        builder.scheduleResourceType(extractScheduleResourceType(arguments));
        builder.scheduleResourceParam(extractScheduleResourceParam(arguments));

        builder.templateParams(extractScheduleTemplateParams(arguments));

        return builder.build();
    }

    public Page<ScheduleTask> listScheduleTasks(String keyword, String keywordMatchType, String status,
            List<String> templateNames, Pageable pageable) {
        // Any value other than "EXACT" (case-insensitive), including null, selects substring
        // matching.
        boolean exactMatch = isExactMatch(keywordMatchType);

        // Unlike the run listing, DELETED definitions are excluded here unless a status filter is
        // given, and the caller's Pageable is passed straight to the query.
        Page<TaskDefinition> taskDefinitionPage = listTaskDefinitions(
                keyword, exactMatch, status, templateNames, true, pageable
        );

        List<ScheduleTask> scheduleTasks = toDTOList(taskDefinitionPage.getContent());

        // A new page is built because the content changes type. The total comes from the
        // definition query, so page counts match the filtered rows.
        return new PageImpl<>(
                scheduleTasks,
                pageable,
                taskDefinitionPage.getTotalElements()
        );
    }

    private boolean isExactMatch(String keywordMatchType) {
        return "EXACT".equalsIgnoreCase(keywordMatchType);
    }

    /**
     * Converts the filter arguments into a Specification and lets the manager run it with the
     * given paging.
     */
    private Page<TaskDefinition> listTaskDefinitions(
            String keyword, boolean exactMatch, String status,
            List<String> templateNames, boolean excludeDeleted, Pageable pageable) {

        Specification<TaskDefinitionEntity> spec = buildSpecification(
                keyword, exactMatch, status, templateNames, excludeDeleted
        );

        return taskDefinitionManager.findAll(spec, pageable);
    }

    private Specification<TaskDefinitionEntity> buildSpecification(
            String keyword, boolean exactMatch, String status, List<String> templateNames, boolean excludeDeleted) {

        // All predicates are ANDed. The access predicate is evaluated when the query runs, so
        // permission is looked up once per query.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            addTaskTypePredicate(predicates, root, cb);

            addKeywordPredicate(predicates, root, cb, keyword, exactMatch);

            addTemplateNamePredicate(predicates, root, cb, templateNames);

            addStatusPredicate(predicates, root, cb, status, excludeDeleted);

            addAccessControlPredicate(predicates, root, cb);

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Restricts rows to the task types listed in ScheduleTaskType, so other kinds of task
     * definitions never appear in these listings.
     */
    private void addTaskTypePredicate(List<Predicate> predicates, Root<?> root, CriteriaBuilder cb) {
        List<String> taskTypes = Arrays.stream(ScheduleTaskType.values())
                .map(ScheduleTaskType::getTaskType)
                .toList();
        predicates.add(root.get("taskType").in(taskTypes));
    }

    private void addKeywordPredicate(List<Predicate> predicates, Root<?> root, CriteriaBuilder cb,
            String keyword, boolean exactMatch) {
        // An empty or null keyword adds no condition.
        if (StringUtils.isEmpty(keyword)) {
            return;
        }

        if (exactMatch) {
            predicates.add(cb.equal(root.get("name").as(String.class), keyword));
        } else {
            // The keyword's wildcards are escaped by SqlUtils and the result is wrapped in % on
            // both sides, and the backslash is declared as the LIKE escape character. A keyword
            // such as "a_b" is thus meant to match the text literally anywhere in the name.
            String keywordLike = "%" + SqlUtils.escapeWildcards(keyword) + "%";
            predicates.add(cb.like(root.get("name").as(String.class), keywordLike, '\\'));
        }
    }

    private void addTemplateNamePredicate(List<Predicate> predicates, Root<?> root, CriteriaBuilder cb,
            List<String> templateNames) {
        if (CollectionUtils.isNotEmpty(templateNames)) {
            predicates.add(root.get("templateName").as(String.class).in(templateNames));
        }
    }

    private void addStatusPredicate(List<Predicate> predicates, Root<?> root, CriteriaBuilder cb,
            String status, boolean excludeDeleted) {
        // An explicit status wins, even "DELETED"; the exclusion of deleted rows applies only when
        // no status is given.
        if (StringUtils.isNotEmpty(status)) {
            predicates.add(cb.equal(root.get("status").as(String.class), status));
        } else if (excludeDeleted) {
            predicates.add(cb.notEqual(root.get("status").as(String.class), TaskDefinitionStatus.DELETED.name()));
        }
    }

    private void addAccessControlPredicate(List<Predicate> predicates,
            Root<?> root, CriteriaBuilder cb) {
        // Unlike listScheduleTaskInstances, this result is used without a null check.
        ResourceArrayList accessibleResources = resourceFilterHelper.getAccessibleResources("SCHEDULE_TASK:READ");
        // Full access adds no predicate. A non-empty list restricts ids to it. An empty list adds
        // cb.disjunction(), an OR of nothing, which is always false, so the query returns no rows.
        if (!accessibleResources.isAllResource()) {
            if (!accessibleResources.isEmpty()) {
                predicates.add(root.get("id").in(accessibleResources));
            } else {
                predicates.add(cb.disjunction());
            }
        }
    }

    private void checkScheduleTaskAccess(Long taskId, boolean update) {
        // Update-type operations (update, enable or disable, delete, trigger) require
        // SCHEDULE_TASK:UPDATE; getScheduleTask requires SCHEDULE_TASK:READ.
        String action = update ? "SCHEDULE_TASK:UPDATE" : "SCHEDULE_TASK:READ";
        boolean resourceAccessible = resourceFilterHelper.isResourceAccessible(action, taskId);
        ExceptionUtils.forbidden(resourceAccessible, ErrorCodes.IAM_OPERATION_RESOURCES_NOT_PERMITTED, taskId);
    }

    private String formatDateTime(OffsetDateTime dateTime) {
        // Null stays null, so an unset start or end time stays unset in the request. Otherwise the
        // value is written with ISO_OFFSET_DATE_TIME, for example "...T08:00:00+02:00".
        return dateTime == null ? null : dateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Calculate future execution times without creating a task.
     *
     * @param scheduleType Schedule type (ONCE, SIMPLE_CRONTAB_SCHEDULE, etc.)
     * @param scheduleRule Schedule rule
     * @param scheduleStartTime Schedule start time (optional)
     * @param scheduleEndTime Schedule end time (optional)
     * @param calculateNum Number of execution times to calculate (must be positive)
     * @return List of execution times
     */
    public List<OffsetDateTime> calculateNextExecutionTimes(ScheduleType scheduleType, String scheduleRule,
                                                             OffsetDateTime scheduleStartTime,
                                                             OffsetDateTime scheduleEndTime,
                                                             Integer calculateNum) {
        // The argument checks run first so that the rule check below never sees a null type or an
        // empty rule. Calling the rule check here also means a ONCE rule in the past is rejected
        // rather than previewed.
        validateCalculateParams(scheduleType, scheduleRule, calculateNum);
        validateScheduleTypeAndRule(scheduleType, scheduleRule);

        if (ScheduleType.ONCE.equals(scheduleType)) {
            // A ONCE rule yields at most one time, whatever calculateNum is.
            return calculateOnceExecutionTime(scheduleRule, scheduleStartTime, scheduleEndTime);
        }

        return calculateCronExecutionTimes(scheduleType, scheduleRule, scheduleStartTime, scheduleEndTime,calculateNum);
    }

    /**
     * calculateNum must be at least 1; zero or a negative value throws instead of returning an
     * empty list.
     */
    private void validateCalculateParams(ScheduleType scheduleType, String scheduleRule, Integer calculateNum) {
        ExceptionUtils.illegalArgs(scheduleType != null, "scheduleType");
        ExceptionUtils.illegalArgs(StringUtils.isNotEmpty(scheduleRule), "scheduleRule");
        ExceptionUtils.illegalArgs(calculateNum != null && calculateNum > 0, "calculateNum");
    }

    private List<OffsetDateTime> calculateOnceExecutionTime(String scheduleRule,
                                                             OffsetDateTime scheduleStartTime,
                                                             OffsetDateTime scheduleEndTime) {
        List<OffsetDateTime> result = new ArrayList<>();
        // The rule was already parsed during validation, so this parse is expected to succeed.
        OffsetDateTime executionTime = OffsetDateTime.parse(scheduleRule);
        // The one run is returned only if it lies inside the window, with the start inclusive and
        // the end exclusive.
        if (isInTimeRange(executionTime, scheduleStartTime, scheduleEndTime)) {
            result.add(executionTime);
        }
        return result;
    }

    private List<OffsetDateTime> calculateCronExecutionTimes(ScheduleType scheduleType,
                                                              String scheduleRule,
                                                              OffsetDateTime scheduleStartTime,
                                                              OffsetDateTime scheduleEndTime,
                                                              Integer calculateNum) {
        // The same factory is used for validation and for the detail view, so the preview follows
        // the same rule interpretation.
        CronExpression cronExpression = CronExpressionFactory.create(scheduleType, scheduleRule);

        // Window bounds move to the server's default zone; the cron rule is evaluated in that
        // zone.
        ZonedDateTime startZonedDateTime = convertToZonedDateTime(scheduleStartTime);
        ZonedDateTime endZonedDateTime = convertToZonedDateTime(scheduleEndTime);
        ZonedDateTime lastRunTime = determineInitialLastRunTime(startZonedDateTime);

        List<OffsetDateTime> result = new ArrayList<>();
        // Each step asks for the next time after the previous result, so the times strictly follow
        // one another. The loop stops early when the expression returns null, for example once the
        // end time is passed, so fewer than calculateNum times may come back.
        for (int i = 0; i < calculateNum; i++) {
            ZonedDateTime nextExecutionTime = cronExpression.getNextExecutionTime(
                    startZonedDateTime,
                    endZonedDateTime,
                    lastRunTime);
            if (nextExecutionTime == null) {
                break;
            }
            result.add(nextExecutionTime.toOffsetDateTime());
            lastRunTime = nextExecutionTime;
        }
        return result;
    }

    private ZonedDateTime convertToZonedDateTime(OffsetDateTime dateTime) {
        // Keeps the same instant and only changes the zone; null stays null.
        return dateTime == null ? null : dateTime.atZoneSameInstant(ZoneId.systemDefault());
    }

    /**
     * The preview starts from the later of now and the start time. A start in the past therefore
     * does not produce runs that are already over, and a future start produces runs from that
     * start onward.
     */
    private ZonedDateTime determineInitialLastRunTime(ZonedDateTime startZonedDateTime) {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        if (startZonedDateTime != null && startZonedDateTime.isAfter(now)) {
            return startZonedDateTime;
        }
        return now;
    }

    /**
     * Null bounds are open. The start is inclusive and the end is exclusive: with start 10:00 and
     * end 11:00, 10:00 is in range and 11:00 is not.
     */
    private boolean isInTimeRange(OffsetDateTime time, OffsetDateTime startTime, OffsetDateTime endTime) {
        if (time == null) {
            return false;
        }
        if (startTime != null && time.isBefore(startTime)) {
            return false;
        }
        if (endTime != null && !time.isBefore(endTime)) {
            return false;
        }
        return true;
    }

    /**
     * Validate scheduleRule based on scheduleType.
     */
    private void validateScheduleTypeAndRule(ScheduleType scheduleType, String scheduleRule) {
        // Schedule types that are neither cron-based nor ONCE are not checked here.
        if (isCronScheduleType(scheduleType)) {
            validateCronExpression(scheduleType, scheduleRule);
        } else if (ScheduleType.ONCE.equals(scheduleType)) {
            validateOnceScheduleTime(scheduleRule);
        }
    }

    /**
     * These three types are the ones parsed as cron expressions by CronExpressionFactory.
     */
    private boolean isCronScheduleType(ScheduleType scheduleType) {
        return ScheduleType.SCHEDULE.equals(scheduleType)
                || ScheduleType.SIMPLE_CRONTAB_SCHEDULE.equals(scheduleType)
                || ScheduleType.CRONTAB_SCHEDULE.equals(scheduleType);
    }

    /**
     * Validate cron expression.
     */
    private void validateCronExpression(ScheduleType scheduleType, String scheduleRule) {
        // The length limit is checked before parsing, so a rule longer than 128 characters gets a
        // dedicated error code instead of a parse error.
        ExceptionUtils.illegalArgs(scheduleRule != null && scheduleRule.length() <= 128,
                ErrorCodes.SCHEDULE_TASK_SCHEDULE_RULE_LENGTH_EXCEEDED);
        try {
            CronExpression cronExpression = CronExpressionFactory.create(scheduleType, scheduleRule);
            cronExpression.checkValid();
        } catch (Exception e) {
            // Any failure while building or checking the expression becomes an illegal-argument
            // error carrying the underlying message.
            throw ExceptionUtils.newException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, e.getMessage());
        }
    }

    /**
     * Validate one-time schedule time.
     */
    private void validateOnceScheduleTime(String scheduleRule) {
        OffsetDateTime scheduleTime;
        try {
            // The rule must be an ISO-8601 date-time with an offset, of the form
            // yyyy-MM-ddTHH:mm:ss+hh:mm. A value without an offset fails to parse.
            scheduleTime = OffsetDateTime.parse(scheduleRule);
        } catch (Exception e) {
            throw ExceptionUtils.newException(ErrorCodes.SCHEDULE_TASK_ONCE_SCHEDULE_TIME_FORMAT_INVALID);
        }
        OffsetDateTime now = OffsetDateTime.now();
        // A time equal to now is still accepted; only a strictly earlier time is rejected.
        if (scheduleTime.isBefore(now)) {
            throw ExceptionUtils.newException(ErrorCodes.SCHEDULE_TASK_ONCE_SCHEDULE_TIME_EARLIER_THAN_NOW);
        }
    }

    private void validateUpdateAllowed(TaskDefinition currentTask) {
        // Only ONCE tasks are restricted; cron tasks can always be updated.
        if (ScheduleType.ONCE.equals(currentTask.getScheduleType())) {
            String scheduleRule = currentTask.getScheduleRule();
            OffsetDateTime executionTime = null;
            try {
                executionTime = OffsetDateTime.parse(scheduleRule);
            } catch (Exception e) {
                // A stored rule that fails to parse is only logged, and the update is then
                // allowed.
                log.warn("Invalid schedule time: {}", scheduleRule);
            }
            if (executionTime != null) {
                OffsetDateTime now = OffsetDateTime.now();
                // A run time equal to now already counts as expired, which is stricter than
                // validateOnceScheduleTime.
                if (!executionTime.isAfter(now)) {
                    throw ExceptionUtils.newException(
                            ErrorCodes.SCHEDULE_TASK_ONCE_EXECUTION_TIME_EXPIRED_CANNOT_UPDATE);
                }
            }
        }
    }

    /**
     * Validate that task name does not already exist.
     */
    private void validateTaskNameNotExists(String taskName) {
        validateTaskNameNotExists(taskName, null);
    }

    /**
     * Validate that task name does not already exist (excluding the specified task).
     */
    private void validateTaskNameNotExists(String taskName, Long excludeId) {
        // Every definition with this name is considered, whatever its status.
        List<TaskDefinition> existingTasks = taskDefinitionManager.findByName(taskName);
        if (CollectionUtils.isEmpty(existingTasks)) {
            return;
        }

        // On create, any existing task with the name is a conflict.
        if (excludeId == null) {
            throw ExceptionUtils.newException(ErrorCodes.COMMON_DUPLICATED_RESOURCE_NOT_ALLOWED,
                    ResourceType.SCHEDULE_TASK, taskName);
        }

        // On update, only another task's id is a conflict. A list holding just the task being
        // updated passes.
        for (TaskDefinition existingTask : existingTasks) {
            if (!existingTask.getId().equals(excludeId)) {
                throw ExceptionUtils.newException(ErrorCodes.COMMON_DUPLICATED_RESOURCE_NOT_ALLOWED,
                        ResourceType.SCHEDULE_TASK, taskName);
            }
        }
    }

    /** Determine update status based on current state. */
    private TaskDefinitionStatus determineUpdateStatus(TaskDefinition currentTask) {
        // Only DISABLED is kept; every other status maps to NORMAL.
        return TaskDefinitionStatus.DISABLED.equals(currentTask.getStatus())
                ? TaskDefinitionStatus.DISABLED
                : TaskDefinitionStatus.NORMAL;
    }

    private Map<String, Object> extractScheduleTemplateParams(Argument arguments) {
        // The three extract wrappers pass the Argument to the strict helpers on
        // ScheduleResourceParamHelper unchanged.
        return ScheduleResourceParamHelper.extractScheduleTemplateParamsStrict(arguments);
    }

    private ScheduleResourceType extractScheduleResourceType(Argument arguments) {
        return ScheduleResourceParamHelper.extractScheduleResourceTypeStrict(arguments);
    }

    private ScheduleResourceParam extractScheduleResourceParam(Argument arguments) {
        return ScheduleResourceParamHelper.extractScheduleResourceParamStrict(arguments);
    }

    private ScheduleTask toDTO(TaskDefinition taskDefinition) {
        // Routes a single definition through the batch path so that single and list results are
        // built the same way.
        return toDTOList(Lists.newArrayList(taskDefinition)).get(0);
    }

    private List<ScheduleTask> toDTOList(List<TaskDefinition> taskDefinitions) {
        if (CollectionUtils.isEmpty(taskDefinitions)) {
            return new ArrayList<>();
        }

        // Each of the three lookups below is issued once for the whole list rather than once per
        // task.
        Map<Long, String> usernameMap = batchQueryUsernames(taskDefinitions);

        Map<Long, Map<TaskState, Long>> statisticsMap = batchQueryExecutionStatistics(taskDefinitions);

        Map<String, String> templateNameI18nMap = batchQueryTemplateNames(taskDefinitions);

        return taskDefinitions.stream()
                .map(taskDefinition ->
                        buildScheduleTaskDTO(taskDefinition, usernameMap, statisticsMap, templateNameI18nMap))
                .collect(Collectors.toList());
    }

    private Map<Long, String> batchQueryUsernames(List<TaskDefinition> taskDefinitions) {
        // Null creator ids are dropped and duplicates removed before the user lookup.
        List<Long> creatorIds = taskDefinitions.stream()
                .map(TaskDefinition::getCreatorId)
                .filter(java.util.Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        return userDaoManager.getUsernames(creatorIds);
    }

    private Map<Long, Map<TaskState, Long>> batchQueryExecutionStatistics(List<TaskDefinition> taskDefinitions) {
        List<Long> taskDefinitionIds = taskDefinitions.stream()
                .map(TaskDefinition::getId)
                .collect(Collectors.toList());
        // Ids are not de-duplicated here; the returned map is keyed by definition id.
        return taskService.listExecutionStatisticsBatch(taskDefinitionIds);
    }

    private Map<String, String> batchQueryTemplateNames(List<TaskDefinition> taskDefinitions) {
        // Null template names are dropped and duplicates removed before the i18n lookup.
        List<String> templateNames = taskDefinitions.stream()
                .map(TaskDefinition::getTemplateName)
                .filter(java.util.Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        return taskTemplateManager.getTemplateNameI18nMap(templateNames);
    }

    private ScheduleTask buildScheduleTaskDTO(TaskDefinition taskDefinition,
                                              Map<Long, String> usernameMap,
                                              Map<Long, Map<TaskState, Long>> statisticsMap,
                                              Map<String, String> templateNameI18nMap) {
        ScheduleTask.ScheduleTaskBuilder builder = ScheduleTask.builder();
        // A template with no i18n entry yields null for the display name; the raw template name is
        // still set as templateCode.
        String templateNameI18n = templateNameI18nMap.get(taskDefinition.getTemplateName());
        buildBasicFieldsFromTaskDefinition(builder, taskDefinition, templateNameI18n);

        buildExpireStrategyFromTaskDefinition(builder, taskDefinition);

        Argument arguments = taskDefinition.getArguments();

        ScheduleResourceType scheduleResourceType = extractScheduleResourceType(arguments);
        builder.scheduleResourceType(scheduleResourceType);

        ScheduleResourceParam scheduleResourceParam = extractScheduleResourceParam(arguments);
        // The resource parameter is passed to enrichScheduleResourceParam before it is set on the
        // builder.
        scheduleResourceParamHelper.enrichScheduleResourceParam(scheduleResourceType, scheduleResourceParam);
        builder.scheduleResourceParam(scheduleResourceParam);

        builder.templateParams(extractScheduleTemplateParams(arguments));

        // Tasks with no creator id leave creatorName unset. An id missing from the map also yields
        // null.
        if (taskDefinition.getCreatorId() != null) {
            builder.creatorName(usernameMap.get(taskDefinition.getCreatorId()));
        }

        buildExecutionStatisticsFromMap(builder, taskDefinition.getId(), statisticsMap);

        buildNextExecuteTimeFromTaskDefinition(builder, taskDefinition);

        return builder.build();
    }

    /** Build next execute time from TaskDefinition fields. */
    private void buildNextExecuteTimeFromTaskDefinition(ScheduleTask.ScheduleTaskBuilder builder,
            TaskDefinition taskDefinition) {
        // Only NORMAL tasks get a next execution time; disabled, deleted and other tasks leave it
        // null.
        if (!TaskDefinitionStatus.NORMAL.equals(taskDefinition.getStatus())) {
            return;
        }

        // Use pre-calculated nextRunTime if available
        if (taskDefinition.getNextRunTime() != null) {
            // The stored nextRunTime is converted through TimeUtils to an offset time and takes
            // precedence over any calculation.
            builder.nextExecuteTime(TimeUtils.zoneDateTime(taskDefinition.getNextRunTime()).toOffsetDateTime());
            return;
        }

        // Real-time calculation for ONCE type or when nextRunTime is null
        ScheduleType scheduleType = taskDefinition.getScheduleType();
        // ONCE tasks use their literal time; the other schedule types are evaluated as cron
        // expressions.
        if (ScheduleType.ONCE.equals(scheduleType)) {
            buildOnceNextExecuteTime(builder, taskDefinition);
        } else {
            buildCronNextExecuteTime(builder, taskDefinition);
        }
    }

    private void buildOnceNextExecuteTime(ScheduleTask.ScheduleTaskBuilder builder, TaskDefinition taskDefinition) {
        OffsetDateTime scheduledTime = OffsetDateTime.parse(taskDefinition.getScheduleRule());
        // A one-time task whose moment has passed, or is exactly now, gets no next execution time.
        if (OffsetDateTime.now().isBefore(scheduledTime)) {
            builder.nextExecuteTime(scheduledTime);
        }
    }

    private void buildCronNextExecuteTime(ScheduleTask.ScheduleTaskBuilder builder, TaskDefinition taskDefinition) {
        try {
            CronExpression cronExpression = CronExpressionFactory.create(
                    taskDefinition.getScheduleType(),
                    taskDefinition.getScheduleRule()
            );
            // The window bounds and the last run time are converted through TimeUtils, and the
            // expression finds the next time after the last run within the window.
            ZonedDateTime nextExecutionTime = cronExpression.getNextExecutionTime(
                    TimeUtils.zonedDateTime(taskDefinition.getScheduleStartTime()),
                    TimeUtils.zonedDateTime(taskDefinition.getScheduleEndTime()),
                    TimeUtils.zoneDateTime(taskDefinition.getLastRunTime())
            );
            builder.nextExecuteTime(nextExecutionTime == null ? null : nextExecutionTime.toOffsetDateTime());
        } catch (Exception e) {
            // Any failure is logged with the task id and the field stays null, so one bad rule
            // does not break the whole listing.
            log.warn("Failed to calculate next execution time for task: {}", taskDefinition.getId(), e);
        }
    }

    /**
     * Build basic fields from TaskDefinition.
     */
    private void buildBasicFieldsFromTaskDefinition(ScheduleTask.ScheduleTaskBuilder builder,
                                                     TaskDefinition taskDefinition,
                                                     String templateName) {
        // The numeric id is sent as a string. The stored template name becomes templateCode and
        // its display text becomes templateName.
        builder.id(String.valueOf(taskDefinition.getId()))
                .name(taskDefinition.getName())
                .taskType(taskDefinition.getTaskType())
                .status(taskDefinition.getStatus())
                .scheduleType(taskDefinition.getScheduleType())
                .scheduleRule(taskDefinition.getScheduleRule())
                .scheduleStartTime(TimeUtils.offsetDateTime(taskDefinition.getScheduleStartTime()))
                .scheduleEndTime(TimeUtils.offsetDateTime(taskDefinition.getScheduleEndTime()))
                .executorBlockStrategy(taskDefinition.getExecutorBlockStrategy())
                .maxConcurrency(taskDefinition.getMaxConcurrency())
                .comments(taskDefinition.getComments())
                .templateCode(taskDefinition.getTemplateName())
                .templateName(templateName)
                .createTime(taskDefinition.getCreateTime())
                .updateTime(taskDefinition.getUpdateTime())
                .lastRunTime(taskDefinition.getLastRunTime() == null
                        ? null
                        : TimeUtils.zoneDateTime(taskDefinition.getLastRunTime()).toOffsetDateTime())
                .scheduleExpireTimeout(taskDefinition.getExpireTimeout());
    }

    /**
     * Build expire strategy from TaskDefinition.
     */
    private void buildExpireStrategyFromTaskDefinition(ScheduleTask.ScheduleTaskBuilder builder,
                                                        TaskDefinition taskDefinition) {
        String expireStrategy = taskDefinition.getExpireStrategy();
        // An empty strategy string leaves scheduleExpireStrategy unset.
        if (StringUtils.isNotEmpty(expireStrategy)) {
            try {
                ExpireStrategy strategyEnum = ExpireStrategy.fromExpireStrategy(expireStrategy);
                // The description is translated through the enum's i18n key before it is added to
                // the DTO.
                String i18nDescription = i18nService.i18n(strategyEnum.getDescriptionI18nKey());

                ExpireStrategyInfo scheduleExpireStrategy = ExpireStrategyInfo.builder()
                        .expireStrategy(expireStrategy)
                        .description(i18nDescription)
                        .build();
                builder.scheduleExpireStrategy(scheduleExpireStrategy);
            } catch (Exception e) {
                // A value that cannot be parsed or translated is logged and the strategy info is
                // left unset.
                log.warn("Failed to parse expire strategy: {}", expireStrategy, e);
            }
        }
    }

    /**
     * Build execution statistics from pre-queried statistics map.
     *
     */
    private void buildExecutionStatisticsFromMap(ScheduleTask.ScheduleTaskBuilder builder,
                                                  Long taskDefinitionId,
                                                  Map<Long, Map<TaskState, Long>> statisticsMap) {
        // A task with no statistics entry gets an empty map, which gives a total of "0" and empty
        // statistics.
        Map<TaskState, Long> stateStatisticMap =
                statisticsMap.getOrDefault(taskDefinitionId, new HashMap<>());

        // Null counts add 0. For example, two states with counts 3 and 2 give a total of "5".
        long totalExecuteCount = stateStatisticMap.values().stream()
                .mapToLong(value -> value == null ? 0L : value)
                .reduce(0L, Long::sum);

        builder.totalExecuteCount(String.valueOf(totalExecuteCount));

        // Counts are passed through String.valueOf, so a null count appears as the string "null"
        // here even though the total treats it as 0.
        Map<TaskState, String> executionStatistics = stateStatisticMap.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> String.valueOf(entry.getValue())));

        builder.executionStatistics(executionStatistics);
    }

    private CreateTaskRequest toCreateTaskRequest(ScheduleTaskParam scheduleTaskParam) {
        // The creator is the currently authenticated user, and every task created here belongs to
        // the USER_DEFINED group.
        return CreateTaskRequest.builder()
                .name(scheduleTaskParam.getName())
                .creatorId(authenticationFacade.currentUserId())
                .groupId(TaskDefinitionGroup.USER_DEFINED.getGroupId())
                .scheduleType(scheduleTaskParam.getScheduleType())
                .scheduleRule(scheduleTaskParam.getScheduleRule())
                .scheduleStartTime(formatDateTime(scheduleTaskParam.getScheduleStartTime()))
                .scheduleEndTime(formatDateTime(scheduleTaskParam.getScheduleEndTime()))
                .scheduleDurationUnit(ChronoUnit.SECONDS)
                .templateName(scheduleTaskParam.getTemplateCode())
                .comments(scheduleTaskParam.getComments())
                .arguments(buildArgument(scheduleTaskParam))
                .enable(TaskDefinitionStatus.NORMAL.equals(scheduleTaskParam.getStatus()))
                .taskType(scheduleTaskParam.getTaskType())
                .executorBlockStrategy(scheduleTaskParam.getExecutorBlockStrategy())
                .maxConcurrency(calculateMaxConcurrency(scheduleTaskParam.getExecutorBlockStrategy(),
                        scheduleTaskParam.getMaxConcurrency()))
                .expireStrategy(scheduleTaskParam.getScheduleExpireStrategy())
                .expireTimeout(scheduleTaskParam.getScheduleExpireTimeout())
                .status(scheduleTaskParam.getStatus() == null
                        ? TaskDefinitionStatus.DISABLED
                        : scheduleTaskParam.getStatus())
                .build();
    }

    /**
     * Neither status nor creator is sent, so updateScheduleTask keeps them from the current
     * definition.
     */
    private UpdateTaskRequest toUpdateTaskRequest(Long id, ScheduleTaskParam scheduleTaskParam) {
        return UpdateTaskRequest.builder()
                .taskId(id)
                .name(scheduleTaskParam.getName())
                .scheduleType(scheduleTaskParam.getScheduleType())
                .scheduleRule(scheduleTaskParam.getScheduleRule())
                .scheduleStartTime(formatDateTime(scheduleTaskParam.getScheduleStartTime()))
                .scheduleEndTime(formatDateTime(scheduleTaskParam.getScheduleEndTime()))
                .scheduleDurationUnit(ChronoUnit.SECONDS)
                .templateName(scheduleTaskParam.getTemplateCode())
                .arguments(buildArgument(scheduleTaskParam))
                .taskType(scheduleTaskParam.getTaskType())
                .executorBlockStrategy(scheduleTaskParam.getExecutorBlockStrategy())
                .maxConcurrency(calculateMaxConcurrency(scheduleTaskParam.getExecutorBlockStrategy(),
                        scheduleTaskParam.getMaxConcurrency()))
                .expireStrategy(scheduleTaskParam.getScheduleExpireStrategy())
                .expireTimeout(scheduleTaskParam.getScheduleExpireTimeout())
                .comments(scheduleTaskParam.getComments())
                .build();
    }

    private Integer calculateMaxConcurrency(String executorBlockStrategy, Integer maxConcurrency) {
        // SERIAL forces a concurrency of 1 whatever was requested; any other strategy, including
        // null, keeps the given value, which may be null.
        return ExecutorBlockStrategy.SERIAL.name().equals(executorBlockStrategy)
                ? 1
                : maxConcurrency;
    }

    @Nullable
    private Argument buildArgument(ScheduleTaskParam scheduleTaskParam) {
        // Task types other than RESOURCE_OPS_TASK store no arguments at all, so the request
        // receives null.
        if (!ScheduleTaskType.RESOURCE_OPS_TASK.getTaskType().equals(scheduleTaskParam.getTaskType())) {
            return null;
        }

        Argument argument = new Argument();
        // The resource type is stored by enum name, and the resource and template parameters as
        // JSON strings. These are the entries that the extract methods read back.
        argument.put(ContextKey.SCHEDULE_RESOURCE_TYPE.getValue(),
                scheduleTaskParam.getScheduleResourceType().name());
        argument.put(ContextKey.SCHEDULE_RESOURCE_PARAM.getValue(),
                JsonUtils.toJsonString(scheduleTaskParam.getScheduleResourceParam()));
        argument.put(ContextKey.SCHEDULE_TEMPLATE_PARAM.getValue(),
                JsonUtils.toJsonString(scheduleTaskParam.getTemplateParams()));
        return argument;
    }

    private void validateParam(ScheduleTaskParam scheduleTaskParam) {
        // validateBasicFields must run first: it rejects a null parameter, which the later checks
        // would dereference.
        validateBasicFields(scheduleTaskParam);
        validateScheduleConfig(scheduleTaskParam);
        validateResourceConfig(scheduleTaskParam);
        validateTemplateConfig(scheduleTaskParam);
    }

    private void validateBasicFields(ScheduleTaskParam scheduleTaskParam) {
        ExceptionUtils.illegalArgs(scheduleTaskParam != null, "scheduleTaskParam");
        ExceptionUtils.illegalArgs(StringUtils.isNotEmpty(scheduleTaskParam.getTaskType()), "taskType");
        String name = scheduleTaskParam.getName();
        ExceptionUtils.illegalArgs(StringUtils.isNotEmpty(name), "name");
        // The name is checked against the TASK_NAME_PATTERN rules; the non-empty check above keeps
        // matches() from being called on null.
        ExceptionUtils.illegalArgs(name.matches(TASK_NAME_PATTERN.pattern()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, name);
    }
    private void validateScheduleConfig(ScheduleTaskParam scheduleTaskParam) {
        ScheduleType scheduleType = scheduleTaskParam.getScheduleType();
        ExceptionUtils.illegalArgs(scheduleType != null, "scheduleType");
        String scheduleRule = scheduleTaskParam.getScheduleRule();
        ExceptionUtils.illegalArgs(StringUtils.isNotEmpty(scheduleRule), "scheduleRule");
        // Type and rule are checked for presence here, and their content is checked by
        // validateScheduleTypeAndRule.
        validateScheduleTypeAndRule(scheduleType, scheduleRule);
    }
    private void validateResourceConfig(ScheduleTaskParam scheduleTaskParam) {
        ScheduleTaskType scheduleTaskType = ScheduleTaskType.fromTaskType(scheduleTaskParam.getTaskType());
        // Resource type and parameter are required only for RESOURCE_OPS_TASK; other task types
        // skip the resource checks.
        if (ScheduleTaskType.RESOURCE_OPS_TASK.equals(scheduleTaskType)) {
            ExceptionUtils.illegalArgs(scheduleTaskParam.getScheduleResourceType() != null, "scheduleResourceType");
            ExceptionUtils.illegalArgs(scheduleTaskParam.getScheduleResourceParam() != null,
                    "scheduleResourceParam");
            validateScheduleResourceParam(scheduleTaskParam.getScheduleResourceParam());
        }
    }

    private void validateTemplateConfig(ScheduleTaskParam scheduleTaskParam) {
        // The argument label "templateName" refers to the value supplied as templateCode.
        ExceptionUtils.illegalArgs(StringUtils.isNotEmpty(scheduleTaskParam.getTemplateCode()), "templateName");

        validateTemplateNameExists(scheduleTaskParam.getTemplateCode());

        // The results are discarded; these two calls are kept for any exception they raise on
        // strategy strings they do not accept.
        ExpireStrategy.fromExpireStrategy(scheduleTaskParam.getScheduleExpireStrategy());
        ExecutorBlockStrategy.fromBlockStrategy(scheduleTaskParam.getExecutorBlockStrategy());

        // Parameter values are checked against the template's own definitions, after the template
        // name has been checked.
        validateTemplateParams(scheduleTaskParam.getTemplateCode(), scheduleTaskParam.getTemplateParams());

        validateTemplateExtra(scheduleTaskParam);
    }

    /**
     * Template-specific validation.
     *
     */
    private void validateTemplateExtra(ScheduleTaskParam scheduleTaskParam) {
        String templateName = scheduleTaskParam.getTemplateCode();

        // Templates without a registered validator have no extra checks.
        ScheduleTemplateValidator validator = scheduleResourceTemplateRegistry.getValidator(templateName);

        if (validator != null) {
            try {
                validator.validate(scheduleTaskParam);
            } catch (Exception e) {
                // The failure is logged with the template name and then rethrown unchanged, so the
                // caller still sees the validator's own error.
                log.error("Template {} validation failed", templateName, e);
                throw e;
            }
        }
    }

    private void validateTemplateParams(String templateName, Map<String, Object> templateParams) {
        // 1. Get TaskTemplate by name
        Optional<TaskTemplate> templateOpt = taskTemplateManager.findByName(templateName);
        // A template that cannot be found here is reported with the template-not-found error code.
        if (templateOpt.isEmpty()) {
            throw ExceptionUtils.newException(
                    ErrorCodes.SCHEDULE_TASK_TEMPLATE_NOT_FOUND, templateName);
        }

        TaskTemplate template = templateOpt.get();
        List<TaskTemplateParameter> parameters = template.getTaskTemplateParameters();

        // If template has no parameters, skip validation
        if (CollectionUtils.isEmpty(parameters)) {
            return;
        }

        // Build a map for quick parameter lookup by code (deduplicated)
        Map<String, TaskTemplateParameter> paramDefMap = parameters.stream()
                .collect(Collectors.toMap(TaskTemplateParameter::getCode, p -> p, (p1, p2) -> p1));

        // 2. Ensure templateParams is not null
        if (templateParams == null) {
            // A null map becomes an empty one, so the required-parameter loop below still runs and
            // reports any missing required code.
            templateParams = new TreeMap<>();
        }

        // 3. Validate each provided parameter
        for (Map.Entry<String, Object> entry : templateParams.entrySet()) {
            String paramName = entry.getKey();
            Object paramValue = entry.getValue();

            TaskTemplateParameter paramDef = paramDefMap.get(paramName);
            // A key that matches no definition code is rejected; extra parameters are never
            // ignored.
            if (paramDef == null) {
                throw ExceptionUtils.newException(
                        ErrorCodes.SCHEDULE_TASK_UNKNOWN_PARAMETER, paramName, templateName);
            }

            validateParameterType(paramName, paramValue, paramDef);
        }

        // 4. Validate required parameters
        for (TaskTemplateParameter paramDef : parameters) {
            if (Boolean.TRUE.equals(paramDef.getRequired())
                    && !templateParams.containsKey(paramDef.getCode())) {
                throw ExceptionUtils.newException(
                        ErrorCodes.SCHEDULE_TASK_REQUIRED_PARAMETER_MISSING, paramDef.getCode());
            }
        }
    }
    /**
     * Validate parameter type matches componentType.
     */
    private void validateParameterType(String paramName, Object paramValue, TaskTemplateParameter paramDef) {
        // A null value is rejected only for required parameters; an optional one may be sent as
        // null.
        if (paramValue == null) {
            if (Boolean.TRUE.equals(paramDef.getRequired())) {
                throw ExceptionUtils.newException(
                        ErrorCodes.SCHEDULE_TASK_REQUIRED_PARAMETER_MISSING, paramName);
            }
            return;
        }

        TaskTemplateParamComponentType componentType = paramDef.getComponentType();
        if (componentType == null) {
            throw ExceptionUtils.newException(ErrorCodes.SCHEDULE_TASK_UNKNOWN_PARAMETER_TYPE, paramName);
        }
        // A value equal to the definition's default skips the type and option checks, even for
        // SELECT.
        if (paramValue.equals(paramDef.getDefaultValue())) {
            return;
        }
        switch (componentType) {
            case NUMBER:
                // The check is on the runtime type, so the string "5" fails for NUMBER while the
                // integer 5 passes.
                if (!(paramValue instanceof Number)) {
                    throw ExceptionUtils.newException(
                            ErrorCodes.SCHEDULE_TASK_PARAMETER_TYPE_MISMATCH,
                            paramName,
                            Number.class.getSimpleName(),
                            paramValue.getClass().getSimpleName());
                }
                break;
            case TEXT:
                // TEXT accepts any non-null value without checks.
                break;
            case SELECT:
                validateSelectOption(paramName, paramValue, paramDef);
                break;
            default:
                throw ExceptionUtils.newException(
                        ErrorCodes.SCHEDULE_TASK_UNSUPPORTED_PARAMETER_TYPE, componentType);
        }
    }

    /**
     * Validate SELECT type parameter value is in options.
     */
    private void validateSelectOption(String paramName, Object paramValue, TaskTemplateParameter paramDef) {
        // validateParameterType has already handled null values, so this check only guards other
        // callers.
        ExceptionUtils.illegalArgs(paramValue != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "selectValue");

        TaskTemplateParameter.ValueRange valueRange = paramDef.getValueRange();
        // A SELECT parameter with no value range, or with an empty option list, accepts any value.
        if (valueRange == null) {
            return;
        }

        List<TaskTemplateParameter.Option> options = valueRange.getOptions();
        if (options == null || options.isEmpty()) {
            return;
        }

        List<TaskTemplateParameter.Option> validValues = options.stream()
                .filter(o -> {
                    Object optionValue = o.getValue();
                    // Options without a value never match.
                    if (optionValue == null) {
                        return false;
                    }

                    String optionValueStr = String.valueOf(optionValue);
                    // An option holding a ${...} placeholder matches any value.
                    if (containsPlaceholder(optionValueStr)) {
                        return true;
                    }

                    // Matching uses Objects.equals, so types must agree: the string "1" does not
                    // match an option whose value is the integer 1.
                    return java.util.Objects.equals(paramValue, optionValue);
                })
                .toList();

        if (CollectionUtils.isEmpty(validValues)) {
            throw ExceptionUtils.newException(
                    ErrorCodes.SCHEDULE_TASK_PARAMETER_VALUE_NOT_IN_OPTIONS, paramName);
        }
    }

    private boolean containsPlaceholder(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        // Looks for ${ followed by at least one character other than } and then a closing }:
        // "${region}" matches, while "${}" and "$region" do not.
        return Pattern.compile("\\$\\{[^}]+}").matcher(str).find();
    }

    private void validateScheduleResourceParam(ScheduleResourceParam scheduleResourceParam) {
        // Parameter kinds other than these three are not checked further.
        if (scheduleResourceParam instanceof TenantScheduleResourceParam) {
            validateTenantResource((TenantScheduleResourceParam) scheduleResourceParam);
        } else if (scheduleResourceParam instanceof DatabaseScheduleResourceParam) {
            validateDatabaseResource((DatabaseScheduleResourceParam) scheduleResourceParam);
        } else if (scheduleResourceParam instanceof TableScheduleResourceParam) {
            validateTableResource((TableScheduleResourceParam) scheduleResourceParam);
        }
    }

    private void validateTenantResource(TenantScheduleResourceParam param) {
        ExceptionUtils.illegalArgs(CollectionUtils.isNotEmpty(param.getTargets()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "targets");
        // The tenant ids come from the helper, because targets are not used directly as ids. An
        // empty result fails even though targets is non-empty.
        List<Long> tenantIds = scheduleResourceParamHelper.collectTenantIds(param);
        if (CollectionUtils.isEmpty(tenantIds)) {
            throw ExceptionUtils.newException(
                    ErrorCodes.SCHEDULE_TASK_TENANT_REQUIRED_NOT_EMPTY);
        }
        // Existence is checked before the limit and the access check, so an unknown tenant is
        // reported first.
        validateTenantIdsExist(tenantIds);

        int tenantCount = tenantIds.size();
        Integer limit = propertyManager.getScheduleTaskResourceLimit();
        // The limit applies to the number of collected tenant ids. With a limit of 100, 101 ids
        // fail.
        if (tenantCount > limit) {
            throw ExceptionUtils.newException(
                    ErrorCodes.SCHEDULE_TASK_TENANT_COUNT_EXCEEDS_LIMIT, tenantCount, limit);
        }

        // The caller must hold TENANT:UPDATE on every collected tenant.
        resourceFilterHelper.validateResourcesAccessible(
                TENANT_UPDATE_ACTION, tenantIds, id -> id);
    }

    private void validateDatabaseResource(DatabaseScheduleResourceParam param) {
        ExceptionUtils.illegalArgs(CollectionUtils.isNotEmpty(param.getDatabases()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "databases");

        // The limit counts database entries, not distinct tenants. Three databases on two tenants
        // give a count of 3.
        int databaseCount = param.getDatabases().size();
        Integer limit = propertyManager.getScheduleTaskResourceLimit();
        if (databaseCount > limit) {
            throw ExceptionUtils.newException(
                    ErrorCodes.SCHEDULE_TASK_DATABASE_COUNT_EXCEEDS_LIMIT, databaseCount, limit);
        }

        // Tenants are de-duplicated so that each is checked once for existence and access.
        List<Long> tenantIds = param.getDatabases().stream()
                .map(DatabaseScheduleResourceParam.DatabaseResourceIdentifier::getTenantId)
                .distinct()
                .collect(Collectors.toList());

        validateTenantIdsExist(tenantIds);

        resourceFilterHelper.validateResourcesAccessible(
                TENANT_UPDATE_ACTION, tenantIds, id -> id);
    }

    private void validateTableResource(TableScheduleResourceParam param) {
        ExceptionUtils.illegalArgs(CollectionUtils.isNotEmpty(param.getTables()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "tables");

        // The limit counts table names summed over all entries; an entry with no names adds 0.
        // Entries with 3 and 2 names give 5.
        int tableCount = param.getTables().stream()
                .mapToInt(table -> CollectionUtils.isEmpty(table.getTableNames())
                        ? 0
                        : table.getTableNames().size())
                .sum();
        Integer limit = propertyManager.getScheduleTaskResourceLimit();
        if (tableCount > limit) {
            throw ExceptionUtils.newException(
                    ErrorCodes.SCHEDULE_TASK_TABLE_COUNT_EXCEEDS_LIMIT, tableCount, limit);
        }

        // Each tenant of a listed entry is checked once, including tenants whose entries have no
        // table names.
        List<Long> tenantIds = param.getTables().stream()
                .map(TableScheduleResourceParam.MultiTableResourceIdentifier::getTenantId)
                .distinct()
                .toList();

        validateTenantIdsExist(tenantIds);

        resourceFilterHelper.validateResourcesAccessible(TENANT_UPDATE_ACTION, tenantIds, id -> id);
    }

    private void validateTenantIdsExist(List<Long> tenantIds) {
        // An empty list is treated as valid here; callers decide whether emptiness is an error.
        if (CollectionUtils.isEmpty(tenantIds)) {
            return;
        }
        Set<Long> tenantIdSet = new HashSet<>(tenantIds);
        // All ids are checked in one call with ResourceType.TENANT; a single missing tenant fails
        // the whole check.
        boolean allExist = resourceManager.allResourcesExists(
                Collections.singletonMap(ResourceType.TENANT, tenantIdSet));
        ExceptionUtils.require(allExist, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "Some tenant not exist!");
    }

    private void validateTemplateNameExists(String templateName) {
        taskTemplateManager.validateTemplateNameExists(templateName);
    }

    public Page<TaskTemplate> listResourceTemplates(String scheduleResourceType, Pageable pageable) {
        List<String> templateNames;
        // A null type lists the templates of every resource type.
        if (scheduleResourceType == null) {
            templateNames = scheduleResourceTemplateRegistry.getTemplateNames();
        } else {
            // Enum.valueOf throws IllegalArgumentException for a name that is not a
            // ScheduleResourceType constant.
            ScheduleResourceType resourceType = ScheduleResourceType.valueOf(scheduleResourceType);
            templateNames = scheduleResourceTemplateRegistry.getTemplateNames(resourceType);
        }

        // With no template names, an empty page with total 0 is returned without calling the
        // template manager.
        if (templateNames.isEmpty()) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        List<TaskTemplate> templates = taskTemplateManager.listTemplates(templateNames);

        // All matching templates are loaded, and PageableUtils builds the requested page from that
        // list.
        return PageableUtils.buildPage(templates, pageable);
    }
}
