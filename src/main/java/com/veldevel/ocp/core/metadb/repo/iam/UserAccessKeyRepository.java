package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Lists all access keys of one user by a derived query on userId.
 */
public interface UserAccessKeyRepository extends JpaRepository<UserAccessKeyEntity, Long> {

    List<UserAccessKeyEntity> findByUserId(Long userId);
}
