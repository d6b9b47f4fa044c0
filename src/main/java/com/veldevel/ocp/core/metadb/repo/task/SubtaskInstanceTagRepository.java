/*
 * Spring Data repository of subtask tags: bulk lookup by subtask ids, and an in-place update of a
 * tag's deleted flag.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstanceTagEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface SubtaskInstanceTagRepository extends JpaRepository<SubtaskInstanceTagEntity, Long> {

    List<SubtaskInstanceTagEntity> findAllBySubtaskIdIn(Collection<Long> subtaskIds);

    /**
     * Bulk JPQL update that skips the persistence context, so entities already loaded keep the old
     * flag; returns the rows changed, 0 for an unknown id.
     */
    @Modifying
    @Transactional
    @Query("update SubtaskInstanceTagEntity t set t.deleted = :deleted where t.id = :id")
    int updateDeletedById(Long id, Boolean deleted);
}
