/*
 * Reads, updates and deletes pre-check contexts by checkId, and records a task outcome by taskId.
 */
package com.veldevel.ocp.core.metadb.repo.precheck.repository;

import com.veldevel.ocp.core.metadb.repo.precheck.entity.PreCheckContextEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface PreCheckContextRepository extends JpaRepository<PreCheckContextEntity, Long> {

    Optional<PreCheckContextEntity> findByCheckId(String checkId);

    /**
     * clearAutomatically clears the persistence context after the update, so a later find in it
     * reads the new context, and any other managed entities become detached. The int is the number
     * of rows changed, which is 0 for an unknown checkId.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update PreCheckContextEntity e set e.context = :context where e.checkId = :checkId")
    int updateContext(String checkId, String context);

    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update PreCheckContextEntity e set e.taskId = :taskId where e.checkId = :checkId")
    int updateTaskId(String checkId, Long taskId);

    /**
     * Keyed on taskId, which is not unique, so every context of that task gets the value.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update PreCheckContextEntity e set e.taskSuccess = :isTaskSuccess where e.taskId = :taskId")
    int updateTaskSuccessByTaskId(Long taskId, Boolean isTaskSuccess);

    /**
     * A derived delete that loads and then removes the matching row; it raises no error when no
     * row exists.
     */
    @Transactional
    void deleteByCheckId(String checkId);
}
