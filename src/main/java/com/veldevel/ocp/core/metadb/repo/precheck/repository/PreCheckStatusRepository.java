/*
 * Reads the item states of a pre-check run and updates an item's status in place.
 */
package com.veldevel.ocp.core.metadb.repo.precheck.repository;

import com.veldevel.ocp.core.metadb.repo.precheck.entity.PreCheckStatusEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface PreCheckStatusRepository extends JpaRepository<PreCheckStatusEntity, Long> {

    /**
     * Throws if more than one row shares the checkId and itemKey, since the result is a single
     * row.
     */
    Optional<PreCheckStatusEntity> findByCheckIdAndItemKey(String checkId, String itemKey);

    List<PreCheckStatusEntity> findByCheckId(String checkId);

    /**
     * Returns the number of rows changed, which is 0 when the item is unknown; clearing the
     * persistence context makes later reads see the new status.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update PreCheckStatusEntity e set e.status = :status"
            + " where e.checkId = :checkId and e.itemKey = :itemKey")
    int updateStatus(String checkId, String itemKey, String status);
}
