/*
 * Spring Data JPA repository for clusters. Derived finders read ObClusterEntity rows. Each update
 * or clear method runs one bulk JPQL or native SQL statement in a transaction, joining the
 * caller's if there is one, and returns the update count. Bulk statements bypass the persistence
 * context, so cluster entities already loaded in the session keep their old values until they are
 * reloaded.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ObClusterRepository extends JpaRepository<ObClusterEntity, Long> {

    /**
     * Returns every cluster with this name as a list, so callers must handle several matches.
     * findByNameAndObClusterId narrows the lookup to a single result.
     */
    List<ObClusterEntity> findByName(String name);

    /**
     * Optional, so it fails if more than one row has this name and obClusterId.
     */
    Optional<ObClusterEntity> findByNameAndObClusterId(String name, Long obClusterId);

    List<ObClusterEntity> findByNameAndType(String name, ObClusterType type);

    boolean existsByName(String name);

    List<ObClusterEntity> findAllByIdIn(Collection<Long> ids);

    List<ObClusterEntity> findByCredentialId(Long credentialId);

    /**
     * Selects only the id column, so no cluster entities are built.
     */
    @Query("SELECT c.id FROM ObClusterEntity c")
    List<Long> findAllIds();

    /**
     * DISTINCT merges clusters that share a name, so the list can be shorter than ids and its
     * order does not follow ids.
     */
    @Query("SELECT DISTINCT c.name FROM ObClusterEntity c WHERE c.id IN :ids")
    List<String> findNamesByIdIn(Collection<Long> ids);

    /**
     * Sets the same status on every listed cluster in one statement, not cluster by cluster.
     */
    @Transactional
    @Modifying
    @Query("UPDATE ObClusterEntity c SET c.status = :status WHERE c.id IN :ids")
    int updateStatusByIdIn(Collection<Long> ids, ObClusterStatus status);

    @Transactional
    @Modifying
    @Query("UPDATE ObClusterEntity c SET c.syncStatus = :syncStatus WHERE c.id = :id")
    int updateSyncStatus(Long id, ObSyncStatus syncStatus);

    @Transactional
    @Modifying
    @Query("UPDATE ObClusterEntity c SET c.type = :type WHERE c.id = :id")
    int updateType(Long id, ObClusterType type);

    @Transactional
    @Modifying
    @Query("UPDATE ObClusterEntity c SET c.clusterMode = :clusterMode WHERE c.id = :id")
    int updateClusterMode(Long id, ClusterMode clusterMode);

    /**
     * Matches by the old name and obClusterId, not by id, so every row with that pair gets
     * newName.
     */
    @Transactional
    @Modifying
    @Query("UPDATE ObClusterEntity c SET c.name = :newName WHERE c.name = :name AND c.obClusterId = :obClusterId")
    int updateName(String name, Long obClusterId, String newName);

    @Transactional
    @Modifying
    @Query("UPDATE ObClusterEntity c SET c.obStartTime = :obStartTime WHERE c.id = :id")
    int updateObStartTime(Long id, OffsetDateTime obStartTime);

    @Transactional
    @Modifying
    @Query("UPDATE ObClusterEntity c SET c.rootserverJson = :rootserverJson WHERE c.id = :id")
    int updateRootserverJson(Long id, String rootserverJson);

    /**
     * Writes NULL to this one column and leaves the rest of the row as it is.
     */
    @Transactional
    @Modifying
    @Query("UPDATE ObClusterEntity c SET c.logServiceClusterId = NULL WHERE c.id = :id")
    int clearLogServiceClusterId(Long id);

    /**
     * Replaces attributesJson and nulls credentialId in one statement, so the two change together.
     */
    @Transactional
    @Modifying
    @Query("UPDATE ObClusterEntity c SET c.attributesJson = :attributesJson, c.credentialId = NULL WHERE c.id = :id")
    int clearObjectStorageBinding(Long id, String attributesJson);

    /**
     * Native SQL against the ob_cluster column names, not entity fields. If these columns are
     * renamed, this SQL must change with them.
     */
    @Transactional
    @Modifying
    @Query(value = "UPDATE ob_cluster SET arbitration_service_id = :arbitrationServiceId WHERE id = :id",
            nativeQuery = true)
    int updateArbitrationServiceId(Long id, Long arbitrationServiceId);

    /**
     * Native SQL like updateArbitrationServiceId, so it is tied to the certificate_group_id column
     * name.
     */
    @Transactional
    @Modifying
    @Query(value = "UPDATE ob_cluster SET certificate_group_id = :certificateGroupId WHERE id = :id",
            nativeQuery = true)
    int updateCertificateGroupId(Long id, Long certificateGroupId);
}
