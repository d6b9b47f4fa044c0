/*
 * Reads one user's password history, newest change first, through a derived query on username.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PasswordChangeHistoryRepository extends JpaRepository<PasswordChangeHistoryEntity, Long> {

    List<PasswordChangeHistoryEntity> findByUsernameOrderByChangeTimeDesc(String username);
}
