package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface TaskInstanceOverviewRepository
        extends JpaRepository<TaskInstanceOverview, Long>, JpaSpecificationExecutor<TaskInstanceOverview> {
}
