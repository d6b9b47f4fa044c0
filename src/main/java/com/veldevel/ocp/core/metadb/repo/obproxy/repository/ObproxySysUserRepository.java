/*
 * Reads the current password row of a proxy cluster's system user, which is the row with the
 * highest version.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxySysUserEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * The subquery takes the max version for the same cluster and user, so rows with versions 1, 2 and
 * 3 yield the row with 3. With no rows the result is empty, and two rows sharing the max version
 * make the lookup throw.
 */
@Repository
public interface ObproxySysUserRepository extends JpaRepository<ObproxySysUserEntity, Long> {

    /**
     * The current (highest-version) row of this user.
     */
    @Query("select u from ObproxySysUserEntity u where u.obproxyClusterId = :obProxyClusterId "
            + "and u.username = :username and u.version = (select max(v.version) from ObproxySysUserEntity v "
            + "where v.obproxyClusterId = :obProxyClusterId and v.username = :username)")
    Optional<ObproxySysUserEntity> findByObProxyClusterIdAndUsername(Long obProxyClusterId, String username);
}
