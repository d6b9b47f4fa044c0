/*
 * Offers only the inherited JPA operations on certificate groups, whose files load eagerly with
 * each group.
 */
package com.veldevel.ocp.core.metadb.repo.certificate;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CertificateGroupRepository extends JpaRepository<CertificateGroupEntity, Long> {
}
