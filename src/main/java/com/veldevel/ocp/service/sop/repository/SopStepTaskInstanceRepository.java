/*
 * Spring Data JPA access to task instances attached to step executions: fetch them for one step
 * execution or a batch of them, and delete all of one step execution's instances.
 */
package com.veldevel.ocp.service.sop.repository;

import com.veldevel.ocp.service.sop.entity.SopStepTaskInstanceEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SopStepTaskInstanceRepository extends JpaRepository<SopStepTaskInstanceEntity, Long> {

    List<SopStepTaskInstanceEntity> findBySopStepExecutionId(Long sopStepExecutionId);

    List<SopStepTaskInstanceEntity> findBySopStepExecutionIdIn(List<Long> sopStepExecutionIds);

    void deleteBySopStepExecutionId(Long sopStepExecutionId);
}
