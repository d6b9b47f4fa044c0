/*
 * Spring Data repository of schedules (task definitions), with specification queries and two
 * derived lookups, one by name and one for due schedules.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.TaskDefinitionEntity;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface TaskDefinitionRepository
        extends JpaRepository<TaskDefinitionEntity, Long>, JpaSpecificationExecutor<TaskDefinitionEntity> {

    List<TaskDefinitionEntity> findByNameAndStatusNot(String name, String status);

    /**
     * Rows in the given status whose nextRunTime is at or before time, that is, already due.
     */
    List<TaskDefinitionEntity> findByStatusAndNextRunTimeLessThanEqual(String status, Date time);
}
