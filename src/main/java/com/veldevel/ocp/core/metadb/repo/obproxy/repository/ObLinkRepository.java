/*
 * Queries and deletes the links between proxy clusters and database clusters by database cluster
 * name and id. The deletes are bulk JPQL statements, so they bypass the persistence context and
 * leave ObproxyClusterEntity.obLinks sets that are already loaded unchanged.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ObLinkRepository extends JpaRepository<ObLinkEntity, Long> {

    /**
     * Ids of the proxy clusters linked to any of these database clusters, each once.
     */
    @Query("select distinct l.obproxyCluster.id from ObLinkEntity l where l.obClusterName in :obClusterNames")
    List<Long> findObproxyClusterIdByObClusterNameIn(Collection<String> obClusterNames);

    /**
     * Removes every link of this proxy cluster to any of these names, whatever the database
     * cluster id.
     */
    @Transactional
    @Modifying
    @Query("delete from ObLinkEntity l where l.obproxyCluster.id = :obproxyClusterId "
            + "and l.obClusterName in :obClusterNames")
    void deleteByObproxyClusterAndObClusterNameIn(Long obproxyClusterId, Collection<String> obClusterNames);

    /**
     * Narrower than the name-only delete: a link is removed only when its name matches and its id
     * is in obClusterIds.
     */
    @Transactional
    @Modifying
    @Query("delete from ObLinkEntity l where l.obproxyCluster.id = :obproxyClusterId "
            + "and l.obClusterName = :obClusterName and l.obClusterId in :obClusterIds")
    void deleteByObproxyClusterAndObCluster(Long obproxyClusterId, String obClusterName,
            Collection<Long> obClusterIds);
}
