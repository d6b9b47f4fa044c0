/*
 * Spring Data repository of task instance rows with specification queries, and two ways to count
 * tasks started by schedules: grouped rows for many schedules, or one total for one schedule.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.task.engine.constants.TaskState;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface TaskInstanceOverviewRepository
        extends JpaRepository<TaskInstanceOverview, Long>, JpaSpecificationExecutor<TaskInstanceOverview> {

    /**
     * Rows of (task definition id, TaskState, count) for the tasks the given schedules started.
     */
    @Query("select t.taskDefinitionId, t.state, count(t) from TaskInstanceOverview t"
            + " where t.taskDefinitionId in :taskDefinitionIds group by t.taskDefinitionId, t.state")
    List<Object[]> countByTaskDefinitionIdAndState(Collection<Long> taskDefinitionIds);

    /**
     * Derived count of one schedule's tasks whose state is in states, returned as a single number
     * rather than grouped rows.
     */
    long countByTaskDefinitionIdAndStateIn(Long taskDefinitionId, Collection<TaskState> states);
}
