/*
 * Reads, renames and deletes the services reserved on hosts, and sets their software package. The
 * bulk updates and deletes match by host and type, or by type and name, and return how many rows
 * changed. Entities loaded earlier keep their old values.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface HostServiceRepository extends JpaRepository<HostServiceEntity, Long> {

    /**
     * (service name, host id) of every service.
     */
    @Query("select new com.veldevel.ocp.common.lang.Pair(s.name, s.hostId) from HostServiceEntity s")
    List<Pair<String, Long>> findAllNameAndHostId();

    /**
     * Every service of the host, of any type.
     */
    List<HostServiceEntity> findByHostId(Long hostId);

    /**
     * Returns a list; the mapping declares no unique key over host, type and name.
     */
    List<HostServiceEntity> findByHostIdAndTypeAndName(Long hostId, HostServiceType type, String name);

    /**
     * True as soon as the host has any service row.
     */
    boolean existsByHostId(Long hostId);

    /**
     * Sets the package on every service of that type on the host and returns the number of rows
     * changed.
     */
    @Transactional
    @Modifying
    @Query("update HostServiceEntity s set s.softwarePackageId = :softwarePackageId"
            + " where s.hostId = :hostId and s.type = :type")
    int updateSoftwarePackageIdByHostIdAndType(Long hostId, HostServiceType type, Long softwarePackageId);

    /**
     * Renames a service on all hosts at once. For example, renaming "c1" to "c2" changes each row
     * of that type named "c1".
     */
    @Transactional
    @Modifying
    @Query("update HostServiceEntity s set s.name = :newName where s.type = :type and s.name = :name")
    int updateNameByTypeAndName(HostServiceType type, String name, String newName);

    /**
     * Bulk delete of all the host's services. A HostEntity.services list loaded earlier still
     * lists them.
     */
    @Transactional
    @Modifying
    @Query("delete from HostServiceEntity s where s.hostId = :hostId")
    int deleteByHostId(Long hostId);
}
