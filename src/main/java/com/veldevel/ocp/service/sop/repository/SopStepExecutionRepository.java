/*
 * Spring Data JPA access to the per-step execution rows of an SOP execution, read in step index
 * order, with two row-locking reads and a derived delete by execution id.
 */
package com.veldevel.ocp.service.sop.repository;

import com.veldevel.ocp.service.sop.entity.SopStepExecutionEntity;
import com.veldevel.ocp.service.sop.enums.SopStepStatus;

import jakarta.persistence.LockModeType;
import jakarta.persistence.QueryHint;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.stereotype.Repository;

@Repository
public interface SopStepExecutionRepository extends JpaRepository<SopStepExecutionEntity, Long> {

    List<SopStepExecutionEntity> findBySopExecutionIdOrderByStepIndexAsc(Long sopExecutionId);

    /**
     * Results come grouped by execution id, then in step order within each execution.
     */
    List<SopStepExecutionEntity> findBySopExecutionIdInOrderBySopExecutionIdAscStepIndexAsc(
            List<Long> sopExecutionIds);

    Optional<SopStepExecutionEntity> findBySopExecutionIdAndStepIndex(Long sopExecutionId, Integer stepIndex);

    List<SopStepExecutionEntity> findBySopExecutionIdAndStepKeyIn(Long sopExecutionId, List<String> stepKeys);

    /**
     * Takes a pessimistic write lock on the matched row and waits at most 3000 ms for it, so
     * callers need an active transaction, and concurrent writers of the same step are serialized.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from SopStepExecutionEntity s where s.sopExecutionId = :sopExecutionId and s.stepIndex = :stepIndex")
    @QueryHints(@QueryHint(name = "jakarta.persistence.lock.timeout", value = "3000"))
    Optional<SopStepExecutionEntity> findBySopExecutionIdAndStepIndexForUpdate(
            Long sopExecutionId, Integer stepIndex);

    /**
     * Same locking and 3000 ms timeout as the step index lookup above, keyed by primary key.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from SopStepExecutionEntity s where s.id = :id")
    @QueryHints(@QueryHint(name = "jakarta.persistence.lock.timeout", value = "3000"))
    Optional<SopStepExecutionEntity> findByIdForUpdate(Long id);

    List<SopStepExecutionEntity> findByStatus(SopStepStatus status);

    void deleteBySopExecutionId(Long sopExecutionId);
}
