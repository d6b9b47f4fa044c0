/*
 * Serves task instance reads: single instances come from the engine's TaskInstanceManager, and
 * pages are queried from overview rows with a JPA Specification built from the filter param. Each
 * page is then filled in with bulk lookups of subtask ids, tags and the task definition that
 * started each task. The batch lookups key their results by id and use one repository query each.
 * manualTriggerTask submits a definition to run now and returns the new instance with its tags.
 */
package com.veldevel.ocp.service.task;

import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceTagEntity;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskDefinitionManager;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.service.task.model.BasicCreatorInfo;
import com.veldevel.ocp.service.task.model.BasicSubtaskInstance;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.model.TaskInstanceStateInfo;
import com.veldevel.ocp.service.task.model.WrappedTaskInstance;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Reads task instances: single tasks from the engine, listings and counts from the task rows.
 */
@Service
@RequiredArgsConstructor
public class TaskService {

    private final TaskInstanceManager taskInstanceManager;
    private final TaskInstanceOverviewRepository taskInstanceOverviewRepository;
    private final SubtaskInstanceOverviewRepository subtaskInstanceOverviewRepository;
    private final TaskTagService taskTagService;

    public TaskInstance getTaskInstance(Long id) {
        return taskInstanceManager.getTaskInstance(id);
    }

    /**
     * State and operation (execute or rollback) of each task found, by task id.
     */
    public Map<Long, TaskInstanceStateInfo> listTaskInstanceStateInfos(Collection<Long> ids) {
        // Ids with no row are simply absent from the map.
        return taskInstanceOverviewRepository.findAllById(ids).stream().collect(Collectors.toMap(
                TaskInstanceOverview::getId, task -> new TaskInstanceStateInfo(task.getState(), task.getOperation())));
    }

    /**
     * Number of tasks in each state that each schedule (task definition) started, by task
     * definition id; a schedule without tasks is absent.
     */
    public Map<Long, Map<TaskState, Long>> listExecutionStatisticsBatch(List<Long> taskDefinitionIds) {
        Map<Long, Map<TaskState, Long>> statistics = new HashMap<>();
        // Returns before querying, so no IN clause over zero ids is sent.
        if (taskDefinitionIds.isEmpty()) {
            return statistics;
        }
        // Each row is [definition id, state, count]. Example: rows (7, s1, 3) and (7, s2, 1) give
        // {7: {s1: 3, s2: 1}}.
        for (Object[] row : taskInstanceOverviewRepository.countByTaskDefinitionIdAndState(taskDefinitionIds)) {
            statistics.computeIfAbsent((Long) row[0], id -> new HashMap<>()).put((TaskState) row[1], (Long) row[2]);
        }
        return statistics;
    }

    public Page<BasicTaskInstance> listBasicTaskInstances(TaskInstanceQueryParam param, Pageable pageable) {
        // Filtering, sorting and paging happen in the query; the work below only touches the
        // returned page.
        Page<TaskInstanceOverview> tasks = taskInstanceOverviewRepository.findAll(specification(param), pageable);
        Map<Long, List<BasicSubtaskInstance>> subtasks = new HashMap<>();
        if (tasks.hasContent()) {
            List<Long> taskIds = tasks.map(TaskInstanceOverview::getId).getContent();
            // One query for the whole page; each row is [task id, subtask id], and tasks with no
            // rows get an empty list.
            for (Object[] row : subtaskInstanceOverviewRepository.findIdsByTaskIdIn(taskIds)) {
                subtasks.computeIfAbsent((Long) row[0], id -> new ArrayList<>()).add(new BasicSubtaskInstance((Long) row[1]));
            }
        }
        // Page.map keeps element order, so instances and tasks line up index by index for
        // appendTaskDefinitions.
        Page<BasicTaskInstance> instances = tasks.map(task -> toBasic(task, subtasks.getOrDefault(task.getId(), List.of())));
        appendTags(instances.getContent());
        appendTaskDefinitions(instances.getContent(), tasks.getContent());
        return instances;
    }

    private static BasicTaskInstance toBasic(TaskInstanceOverview task, List<BasicSubtaskInstance> subtasks) {
        BasicTaskInstance instance = new BasicTaskInstance();
        instance.setId(task.getId());
        instance.setName(task.getName());
        instance.setType(task.getType());
        instance.setCreator(new BasicCreatorInfo(task.getCreator()));
        instance.setStatus(task.getState());
        instance.setStartTime(task.getStartTime());
        instance.setFinishTime(task.getFinishTime());
        instance.setSubtasks(subtasks);
        instance.setExpectedScheduleTime(task.getExpectedScheduleTime());
        return instance;
    }

    private static Specification<TaskInstanceOverview> specification(TaskInstanceQueryParam param) {
        // Each filter adds a predicate only when its param is set, and all are joined with AND.
        // With none set, the empty conjunction matches every task.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (StringUtils.isNotEmpty(param.getStatus())) {
                // valueOf throws IllegalArgumentException for a name that is not a TaskState
                // constant.
                predicates.add(cb.equal(root.get("state"), TaskState.valueOf(param.getStatus())));
            }
            if (CollectionUtils.isNotEmpty(param.getStatusList())) {
                // When both status and statusList are given, they are ANDed, narrowing the result
                // to their overlap.
                predicates.add(root.get("state").in(param.getStatusList().stream().map(TaskState::valueOf).toList()));
            }
            if (param.getType() != null) {
                predicates.add(cb.equal(root.get("type"), param.getType()));
            }
            if (param.getStartTime() != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.<OffsetDateTime>get("startTime"), param.getStartTime()));
            }
            if (param.getEndTime() != null) {
                // Both bounds compare startTime and are inclusive; endTime also filters on start
                // time, not finish time.
                predicates.add(cb.lessThanOrEqualTo(root.<OffsetDateTime>get("startTime"), param.getEndTime()));
            }
            if (param.getTaskDefinitionIdList() != null) {
                predicates.add(root.get("taskDefinitionId").in(param.getTaskDefinitionIdList()));
            }
            // Keys are attribute names on TaskInstanceTagEntity used by tagged. Each non-null
            // value gets its own subquery, so a task matches when it has a matching tag row for
            // each, not necessarily in a single row.
            Map<String, Long> tagFilters = new HashMap<>();
            tagFilters.put("clusterId", param.getClusterId());
            tagFilters.put("tenantId", param.getTenantId());
            tagFilters.put("obproxyClusterId", param.getObproxyClusterId());
            tagFilters.put("logserviceClusterId", param.getLogserviceClusterId());
            tagFilters.forEach((field, value) -> {
                if (value != null) {
                    predicates.add(tagged(root, query, cb, field, value));
                }
            });
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * The task has a tag whose field holds the value.
     */
    private static Predicate tagged(Root<TaskInstanceOverview> root, CriteriaQuery<?> query, CriteriaBuilder cb,
            String field, Long value) {
        Subquery<Long> taskIds = query.subquery(Long.class);
        Root<TaskInstanceTagEntity> tag = taskIds.from(TaskInstanceTagEntity.class);
        // The subquery is not tied to the outer row; it yields the taskId of every tag row whose
        // field equals the value.
        taskIds.select(tag.get("taskId")).where(cb.equal(tag.get(field), value));
        return root.get("id").in(taskIds);
    }

    private void appendTags(List<BasicTaskInstance> instances) {
        // An empty page skips both tag service calls.
        if (instances.isEmpty()) {
            return;
        }
        // Task tags are added first, then the subtask tags.
        taskTagService.appendTags(instances);
        taskTagService.appendSubTaskTags(instances);
    }

    @Autowired
    private TaskDefinitionManager taskDefinitionManager;
    @Autowired
    private TaskTemplateManager taskTemplateManager;
    @Autowired
    private AuthenticationFacade authenticationFacade;

    /**
     * Runs the schedule (task definition) now, as the current user ("system" outside a login).
     */
    public WrappedTaskInstance manualTriggerTask(Long taskDefinitionId) {
        String user = authenticationFacade.currentUserName();
        TaskInstance task = taskDefinitionManager.submitTask(taskDefinitionId, OffsetDateTime.now(),
                user == null ? "system" : user);
        WrappedTaskInstance wrapped = new WrappedTaskInstance();
        // Properties with matching names are copied from the engine's TaskInstance onto the
        // wrapper; tags are then loaded for just this task.
        BeanUtils.copyProperties(task, wrapped);
        wrapped.setTags(taskTagService.findFullTagsByTaskIds(List.of(task.getId())));
        return wrapped;
    }

    /**
     * The schedule that started each task, with its template's localized name.
     */
    private void appendTaskDefinitions(List<BasicTaskInstance> instances, List<TaskInstanceOverview> tasks) {
        // Distinct, non-null definition ids of the page. Tasks without a definition id keep a null
        // taskDefinition.
        List<Long> ids = tasks.stream().map(TaskInstanceOverview::getTaskDefinitionId).filter(Objects::nonNull)
                .distinct().toList();
        if (ids.isEmpty()) {
            return;
        }
        // One lookup for all ids. A definition missing from the result leaves its tasks'
        // taskDefinition null through the get below.
        Map<Long, TaskDefinition> definitions = taskDefinitionManager.findAllById(ids).stream()
                .collect(Collectors.toMap(TaskDefinition::getId, d -> d));
        // Template names are localized in one batch and set on the definition objects. Tasks that
        // share a definition receive the same object.
        Map<String, String> templateNames = taskTemplateManager.getTemplateNameI18nMap(definitions.values().stream()
                .map(TaskDefinition::getTemplateName).filter(Objects::nonNull).distinct().toList());
        definitions.values().forEach(d -> d.setTemplateNameI18n(templateNames.get(d.getTemplateName())));
        // Relies on instances and tasks having the same size and order, as Page.map gives in
        // listBasicTaskInstances.
        for (int i = 0; i < instances.size(); i++) {
            Long id = tasks.get(i).getTaskDefinitionId();
            instances.get(i).setTaskDefinition(id == null ? null : definitions.get(id));
        }
    }
}
