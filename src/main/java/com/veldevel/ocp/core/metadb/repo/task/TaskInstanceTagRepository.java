/*
 * Spring Data repository of task tags: lookup by one or many task ids, search with a LIKE pattern
 * the caller builds (wildcards included), and an in-place update of the deleted flag.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceTagEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface TaskInstanceTagRepository
        extends JpaRepository<TaskInstanceTagEntity, Long>, JpaSpecificationExecutor<TaskInstanceTagEntity> {

    /**
     * Derived query with no filter on deleted, so tags of objects already found gone are returned
     * too.
     */
    List<TaskInstanceTagEntity> findAllByTaskId(Long taskId);

    /**
     * One query for many task ids instead of one query per task.
     */
    List<TaskInstanceTagEntity> findAllByTaskIdIn(Collection<Long> taskIds);

    /**
     * Tags where the name of any tagged object (or the server address) matches the LIKE pattern.
     */
    @Query("select t from TaskInstanceTagEntity t where t.clusterName like :keyword or t.zoneName like :keyword"
            + " or t.tenantName like :keyword or t.obproxyClusterName like :keyword or t.svrIp like :keyword"
            + " or t.arbitrationServiceGroupName like :keyword or t.binlogClusterName like :keyword"
            + " or t.binlogInstanceName like :keyword or t.logserviceClusterName like :keyword"
            + " or t.logserviceZoneName like :keyword or t.databaseName like :keyword or t.tableName like :keyword")
    List<TaskInstanceTagEntity> findAllByKeywordLike(String keyword);

    /**
     * Bulk JPQL update that skips the persistence context, so entities already loaded keep the old
     * flag; returns the rows changed, 0 for an unknown id.
     */
    @Modifying
    @Transactional
    @Query("update TaskInstanceTagEntity t set t.deleted = :deleted where t.id = :id")
    int updateDeletedById(Long id, Boolean deleted);
}
