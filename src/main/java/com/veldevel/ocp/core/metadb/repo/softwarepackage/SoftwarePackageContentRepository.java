/*
 * Stores and loads package bytes by package id, using only the inherited JpaRepository methods.
 */
package com.veldevel.ocp.core.metadb.repo.softwarepackage;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SoftwarePackageContentRepository extends JpaRepository<SoftwarePackageContentEntity, Long> {
}
