/*
 * Spring Data JPA access to SOP execution rows: lookups by owning SOP task id, single or batched,
 * and by status, a cursor-paged status scan, and a native statement that bumps a row's update
 * time.
 */
package com.veldevel.ocp.service.sop.repository;

import com.veldevel.ocp.service.sop.entity.SopExecutionEntity;
import com.veldevel.ocp.service.sop.enums.SopExecutionStatus;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface SopExecutionRepository extends JpaRepository<SopExecutionEntity, Long> {

    Optional<SopExecutionEntity> findBySopTaskId(Long sopTaskId);

    boolean existsBySopTaskId(Long sopTaskId);

    List<SopExecutionEntity> findAllBySopTaskIdIn(List<Long> sopTaskIds);

    List<SopExecutionEntity> findAllByStatus(SopExecutionStatus status);

    List<SopExecutionEntity> findAllByStatusIn(Collection<SopExecutionStatus> statuses);

    /**
     * Keyset paging: pass the last id seen and a Pageable for the size, e.g. id 100 and size 50
     * gives up to 50 matching rows with ids above 100, ascending.
     */
    List<SopExecutionEntity> findAllByStatusInAndIdGreaterThanOrderByIdAsc(
            Collection<SopExecutionStatus> statuses, Long id, Pageable pageable);

    /**
     * Pending changes are flushed before the native update runs; returns the rows changed, 0 when
     * the id is absent.
     */
    @Modifying(flushAutomatically = true)
    @Query(value = "UPDATE sop_execution SET update_time = CURRENT_TIMESTAMP WHERE id = :id", nativeQuery = true)
    int touchUpdateTime(@Param("id") Long id);
}
