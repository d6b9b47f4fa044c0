package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstanceOverview;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SubtaskInstanceOverviewRepository extends JpaRepository<SubtaskInstanceOverview, Long> {

    List<SubtaskInstanceOverview> findAllByTaskIdOrderByIdAsc(Long taskId);
}
