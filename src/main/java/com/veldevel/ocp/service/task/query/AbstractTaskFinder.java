/*
 * Finds the id of the newest running or failed task that matches any of the tag queries a mapper
 * derives from an object. findOperatingTask maps the object to queries, then findUncompletedTasks
 * fetches candidates from the task service: tasks started in the last 180 days, newest first,
 * capped at 1000. That service query is narrowed only by fields that all queries share, and a
 * shared host id is then applied in memory. TaskMatcher then re-checks every candidate against the
 * full queries. The queries are OR-ed together, while the fields within one query are AND-ed and
 * must all hold on a single tag of the task.
 */
package com.veldevel.ocp.service.task.query;

import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.model.InstanceFullTag;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Value;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public abstract class AbstractTaskFinder {

    /**
     * The states that count as uncompleted; their toString forms become the service status filter.
     */
    private static final List<TaskState> UNCOMPLETED_TASK_STATES = Arrays.asList(
            TaskState.RUNNING, TaskState.FAILED);

    private final TaskService taskService;

    protected AbstractTaskFinder(TaskService taskService) {
        this.taskService = taskService;
    }

    /**
     * Returns empty when the mapper yields null or an empty list, so the service is never queried
     * with no criteria. Otherwise the result is the matching candidate with the latest start time,
     * or empty if none match.
     */
    protected <T> Optional<Long> findOperatingTask(T object, TaskQueryMapper<T> mapper) {
        List<TaskInstanceTagQueryParam> queryParams = mapper.apply(object);
        if (CollectionUtils.isEmpty(queryParams)) {
            return Optional.empty();
        }
        // The in-memory check is needed because the service query drops any field the queries do
        // not all share. For example, zone names and server ids are never sent to the service at
        // all.
        TaskMatcher taskMatcher = new TaskMatcher(queryParams);
        List<BasicTaskInstance> uncompletedTasks = findUncompletedTasks(queryParams);
        Optional<BasicTaskInstance> task = uncompletedTasks
                .stream()
                .filter(taskMatcher)
                .max(Comparator.comparing(BasicTaskInstance::getStartTime));
        return task.map(BasicTaskInstance::getId);
    }

    /**
     * Validate.notEmpty throws on a null or empty list, so callers must check first, as
     * findOperatingTask does.
     */
    private List<BasicTaskInstance> findUncompletedTasks(List<TaskInstanceTagQueryParam> tagQueryParams) {
        Validate.notEmpty(tagQueryParams);
        List<String> statusList = UNCOMPLETED_TASK_STATES
                .stream()
                .map(TaskState::toString)
                .collect(Collectors.toList());
        // Tasks that started more than 180 days before this moment fall outside the window and are
        // never returned.
        OffsetDateTime now = OffsetDateTime.now();
        TaskInstanceQueryParam queryParam = TaskInstanceQueryParam.builder()
                .statusList(statusList)
                .startTime(now.minusDays(180))
                .endTime(now)
                .build();
        // A field is pushed into the service query only when every query sets it to the same
        // value. A query without that field, or with another value, would otherwise lose its tasks.
        if (tagQueryParams.stream().allMatch(q -> q.getClusterId() != null
                && Objects.equals(q.getClusterId(), tagQueryParams.get(0).getClusterId()))) {
            // For example, cluster ids 5 and 5 push 5 into the query, while 5 and null push
            // nothing, because the second query could match a task from any cluster.
            queryParam.setClusterId(tagQueryParams.get(0).getClusterId());
        }
        if (tagQueryParams.stream().allMatch(q -> q.getTenantId() != null
                && Objects.equals(q.getTenantId(), tagQueryParams.get(0).getTenantId()))) {
            queryParam.setTenantId(tagQueryParams.get(0).getTenantId());
        }
        if (tagQueryParams.stream().allMatch(q -> q.getObproxyClusterId() != null
                && Objects.equals(q.getObproxyClusterId(), tagQueryParams.get(0).getObproxyClusterId()))) {
            queryParam.setObproxyClusterId(tagQueryParams.get(0).getObproxyClusterId());
        }
        if (tagQueryParams.stream().allMatch(q -> q.getLogserviceClusterId() != null
                && Objects.equals(q.getLogserviceClusterId(), tagQueryParams.get(0).getLogserviceClusterId()))) {
            queryParam.setLogserviceClusterId(tagQueryParams.get(0).getLogserviceClusterId());
        }

        // Only the first page is read, so at most the 1000 most recently started tasks that pass
        // the service filters are considered.
        Pageable pageable = PageRequest.of(0, 1000, Sort.by(Sort.Order.desc("startTime")));
        Page<BasicTaskInstance> basicTaskInstances = taskService.listBasicTaskInstances(queryParam, pageable);

        // not support hostId param, add more filter by tags.
        if (tagQueryParams.stream().allMatch(q -> q.getHostId() != null
                && Objects.equals(q.getHostId(), tagQueryParams.get(0).getHostId()))) {
            Long hostId = tagQueryParams.get(0).getHostId();
            // The filtered page replaces the service page, so later steps see only tasks on that
            // host.
            basicTaskInstances = matchTask(basicTaskInstances, pageable,
                    tag -> tag.getHostId() != null && tag.getHostId().equals(hostId));
        }

        return basicTaskInstances.getContent();
    }

    /**
     * Keeps the tasks, in page order, that have at least one tag accepted by the predicate. The
     * new page's total is the kept count, not the service's total.
     */
    static Page<BasicTaskInstance> matchTask(Page<BasicTaskInstance> basicTaskInstances,
            Pageable pageable, Predicate<InstanceFullTag> predicate) {
        List<BasicTaskInstance> newBasicTaskInstances = new ArrayList<>();
        for (BasicTaskInstance taskInstance : basicTaskInstances) {
            if (taskInstance.getTags().stream().anyMatch(predicate)) {
                newBasicTaskInstances.add(taskInstance);
            }
        }
        return new PageImpl<>(newBasicTaskInstances, pageable, newBasicTaskInstances.size());
    }

    @Value
    static class TaskMatcher implements Predicate<BasicTaskInstance> {
        List<TaskInstanceTagQueryParam> queryParams;

        @Override
        public boolean test(BasicTaskInstance basicTaskInstance) {
            return matches(basicTaskInstance, queryParams);
        }

        /**
         * A task passes if any single query accepts it.
         */
        private static boolean matches(BasicTaskInstance task, List<TaskInstanceTagQueryParam> queryParams) {
            return queryParams.stream().anyMatch(queryParam -> matches(task, queryParam));
        }

        /**
         * A null or empty task name list accepts any name. When a query sets no tag field, the
         * name check alone decides, even for a task with no tags.
         */
        private static boolean matches(BasicTaskInstance task, TaskInstanceTagQueryParam queryParam) {
            if (CollectionUtils.isNotEmpty(queryParam.getTaskNameList())
                    && !queryParam.getTaskNameList().contains(task.getName())) {
                return false;
            }
            if (queryParam.getClusterId() == null
                    && queryParam.getZoneName() == null
                    && queryParam.getServerId() == null
                    && queryParam.getArbitrationServiceId() == null
                    && queryParam.getTenantId() == null
                    && queryParam.getTenantName() == null
                    && queryParam.getObproxyClusterId() == null
                    && queryParam.getObproxyServerId() == null
                    && queryParam.getLogserviceClusterId() == null
                    && queryParam.getLogserviceServerId() == null
                    && queryParam.getHostId() == null) {
                return true;
            }
            // Otherwise at least one tag must satisfy every set field on its own. For example, a
            // query with clusterId 1 and tenantId 2 rejects a task whose tags are {cluster 1,
            // tenant 3} and {cluster 4, tenant 2}.
            return matches(task.getTags(), queryParam);
        }

        private static boolean matches(List<InstanceFullTag> tags, TaskInstanceTagQueryParam queryParam) {
            return tags.stream().anyMatch(tag -> matches(tag, queryParam));
        }

        /**
         * A null field in the query is ignored. A set field must equal the tag's value, so a tag
         * lacking that value fails.
         */
        private static boolean matches(InstanceFullTag tag, TaskInstanceTagQueryParam queryParam) {
            if (queryParam.getClusterId() != null
                    && !Objects.equals(tag.getClusterId(), queryParam.getClusterId())) {
                return false;
            }
            if (queryParam.getZoneName() != null
                    && !Objects.equals(tag.getZoneName(), queryParam.getZoneName())) {
                return false;
            }
            if (queryParam.getServerId() != null
                    && !Objects.equals(tag.getServerId(), queryParam.getServerId())) {
                return false;
            }
            if (queryParam.getArbitrationServiceId() != null
                    && !Objects.equals(tag.getArbitrationServiceId(), queryParam.getArbitrationServiceId())) {
                return false;
            }
            if (queryParam.getTenantId() != null
                    && !Objects.equals(tag.getTenantId(), queryParam.getTenantId())) {
                return false;
            }
            if (queryParam.getTenantName() != null
                    && !Objects.equals(tag.getTenantName(), queryParam.getTenantName())) {
                return false;
            }
            if (queryParam.getObproxyClusterId() != null
                    && !Objects.equals(tag.getObproxyClusterId(), queryParam.getObproxyClusterId())) {
                return false;
            }
            if (queryParam.getObproxyServerId() != null
                    && !Objects.equals(tag.getObproxyServerId(), queryParam.getObproxyServerId())) {
                return false;
            }
            if (queryParam.getLogserviceClusterId() != null
                    && !Objects.equals(tag.getLogserviceClusterId(), queryParam.getLogserviceClusterId())) {
                return false;
            }
            if (queryParam.getLogserviceServerId() != null
                    && !Objects.equals(tag.getLogserviceServerId(), queryParam.getLogserviceServerId())) {
                return false;
            }
            if (queryParam.getHostId() != null
                    && !Objects.equals(tag.getHostId(), queryParam.getHostId())) {
                return false;
            }
            return true;
        }
    }
}
