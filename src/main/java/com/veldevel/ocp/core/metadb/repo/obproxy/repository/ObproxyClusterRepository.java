/*
 * Looks up proxy clusters by name, by linked database cluster or by certificate group, and updates
 * two columns in place. The two updates are bulk JPQL statements, so an ObproxyClusterEntity
 * already loaded in the same persistence context keeps its old certificateGroupId or
 * packageOperatingSystem until it is reloaded.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ObproxyClusterRepository extends JpaRepository<ObproxyClusterEntity, Long> {

    /**
     * The name column is unique, so at most one cluster matches.
     */
    Optional<ObproxyClusterEntity> findByName(String name);

    /**
     * Proxy clusters linked to the database cluster with this name and cluster id.
     */
    @Query("select distinct c from ObproxyClusterEntity c join c.obLinks l "
            + "where l.obClusterName = :obClusterName and l.obClusterId = :obClusterId")
    List<ObproxyClusterEntity> findByObClusterNameAndObClusterId(String obClusterName, Long obClusterId);

    /**
     * Proxy clusters linked to a database cluster with this name.
     */
    @Query("select distinct c from ObproxyClusterEntity c join c.obLinks l where l.obClusterName = :obClusterName")
    List<ObproxyClusterEntity> findByObClusterName(String obClusterName);

    /**
     * Returns the clusters whose certificateGroupId is in the collection; a cluster with a null
     * group never matches.
     */
    List<ObproxyClusterEntity> findAllByCertificateGroupIdIn(Collection<Long> certificateGroupIds);

    @Transactional
    @Modifying
    @Query("update ObproxyClusterEntity c set c.certificateGroupId = :certificateGroupId where c.id = :id")
    void updateClusterCertificateGroup(Long id, Long certificateGroupId);

    /**
     * Fills the column that ObproxyClusterEntity leaves null until detected; an unknown id changes
     * no row, and nothing reports that because the method returns void.
     */
    @Transactional
    @Modifying
    @Query("update ObproxyClusterEntity c set c.packageOperatingSystem = :packageOperatingSystem where c.id = :id")
    void updateClusterPackageOs(Long id, String packageOperatingSystem);
}
