/*
 * Spring Data JPA repository for imported licences.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ObLicenseRepository extends JpaRepository<ObLicenseInfoEntity, Long> {

    /**
     * Removes every licence of the cluster, earlier imports included, in one bulk statement
     * without loading entities. Returns the number deleted, which is 0 when there are none.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM ObLicenseInfoEntity l WHERE l.clusterId = :clusterId")
    int deleteObLicenseInfoEntitiesByClusterId(Long clusterId);
}
