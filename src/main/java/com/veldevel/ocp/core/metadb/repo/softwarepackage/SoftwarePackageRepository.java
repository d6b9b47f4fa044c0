/*
 * Finds software packages by file name, by name, or by name narrowed by architecture and version.
 */
package com.veldevel.ocp.core.metadb.repo.softwarepackage;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SoftwarePackageRepository extends JpaRepository<SoftwarePackageEntity, Long> {

    Optional<SoftwarePackageEntity> findByFileName(String fileName);

    boolean existsByFileName(String fileName);

    List<SoftwarePackageEntity> findByName(String name);

    List<SoftwarePackageEntity> findByNameAndArchitecture(String name, String architecture);

    List<SoftwarePackageEntity> findByNameAndVersionAndArchitecture(String name, String version,
            String architecture);
}
