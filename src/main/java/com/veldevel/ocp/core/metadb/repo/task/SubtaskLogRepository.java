/*
 * Plain Spring Data repository for subtask failure-log rows, with only the inherited CRUD and
 * paging methods.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskLogEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SubtaskLogRepository extends JpaRepository<SubtaskLogEntity, Long> {
}
