/*
 * Spring Data repository of subtask instance rows: it lists one task's subtasks, or fetches just
 * (task id, subtask id) pairs for many tasks at once.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstanceOverview;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface SubtaskInstanceOverviewRepository extends JpaRepository<SubtaskInstanceOverview, Long> {

    /**
     * Derived query: rows whose taskId equals the argument, sorted by id ascending.
     */
    List<SubtaskInstanceOverview> findAllByTaskIdOrderByIdAsc(Long taskId);

    /**
     * Rows of (task id, subtask id) of the given tasks, in subtask id order.
     */
    @Query("select s.taskId, s.id from SubtaskInstanceOverview s where s.taskId in :taskIds order by s.id")
    List<Object[]> findIdsByTaskIdIn(Collection<Long> taskIds);
}
