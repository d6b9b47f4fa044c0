/*
 * Stores login records and deletes those older than a time point in one bulk statement.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.time.OffsetDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface LoginRecordRepository extends JpaRepository<LoginRecordEntity, Long> {

    /**
     * Bulk JPQL delete that bypasses the persistence context, so already loaded entities are not
     * updated; returns the row count, and rows at exactly timePoint stay.
     */
    @Transactional
    @Modifying
    @Query("delete from LoginRecordEntity r where r.loginTime < :timePoint")
    int deleteByLoginTimeBefore(OffsetDateTime timePoint);
}
