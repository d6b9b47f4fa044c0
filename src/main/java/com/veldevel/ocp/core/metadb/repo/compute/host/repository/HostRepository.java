/*
 * Queries compute_host rows by their identity (VPC, inner IP and SSH port), by status, type,
 * region or service, and by keyword. Most queries return host ids, which callers combine into
 * sets. Through JpaSpecificationExecutor, HostSpecs predicates run against it as well. The one
 * declared write, compareAndUpdateStatus, changes a status only from an expected old value.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keyword patterns are matched with LIKE and '\' as escape character, so callers escape
 * wildcards (SqlUtils.escapeWildcards) before passing a keyword.
 */
@Repository
public interface HostRepository extends JpaRepository<HostEntity, Long>, JpaSpecificationExecutor<HostEntity> {

    /**
     * Matches by VPC name, not id. With the unique VPC, IP and port key and unique VPC names, at
     * most one host fits.
     */
    @Query("select h from HostEntity h where h.vpc.name = :vpcName"
            + " and h.innerIpAddress = :innerIpAddress and h.sshPort = :sshPort")
    Optional<HostEntity> findByVpcAndInnerIpAddressAndSshPort(String vpcName, String innerIpAddress,
            Integer sshPort);

    /**
     * The same lookup, limited to hosts whose id is in ids.
     */
    @Query("select h from HostEntity h where h.vpc.name = :vpcName"
            + " and h.innerIpAddress = :innerIpAddress and h.sshPort = :sshPort and h.id in :ids")
    Optional<HostEntity> findByVpcAndInnerIpAddressAndSshPortAndInIdSet(String vpcName, String innerIpAddress,
            Integer sshPort, Set<Long> ids);

    /**
     * An empty id set excludes nothing.
     */
    @Query("select h from HostEntity h where h.vpc.name = :vpcName"
            + " and h.innerIpAddress = :innerIpAddress and h.sshPort = :sshPort and h.id not in :ids")
    Optional<HostEntity> findByVpcAndInnerIpAddressAndSshPortAndNotInIdSet(String vpcName, String innerIpAddress,
            Integer sshPort, Set<Long> ids);

    /**
     * Takes the lowest-id row among hosts that share the VPC and IP on any SSH port, so a machine
     * reached on two ports yields its first row.
     */
    Optional<HostEntity> findFirstByVpcIdAndInnerIpAddressOrderById(Long vpcId, String innerIpAddress);

    /**
     * The unique key already allows only one match; ordering by id keeps the choice defined all
     * the same.
     */
    Optional<HostEntity> findFirstByVpcIdAndInnerIpAddressAndSshPortOrderById(Long vpcId, String innerIpAddress,
            Integer sshPort);

    /**
     * Paged; the Pageable sets the page size and the sort.
     */
    Page<HostEntity> findByStatusIn(List<HostStatus> statusList, Pageable pageable);

    /**
     * Returns only hosts in the given VPC; ids that belong to other VPCs drop out without error.
     */
    List<HostEntity> findByVpcIdAndIdIn(Long vpcId, List<Long> ids);

    /**
     * Sets the status only while it still is oldStatus; returns the number of rows changed (0 or 1).
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update HostEntity h set h.status = :newStatus where h.id = :id and h.status = :oldStatus")
    int compareAndUpdateStatus(long id, HostStatus newStatus, HostStatus oldStatus);

    /**
     * Hosts whose inner IP, name or any service name contains the (escaped) keyword.
     */
    @Query("select h.id from HostEntity h where h.innerIpAddress like concat('%', :keyword, '%') escape '\\'"
            + " or h.name like concat('%', :keyword, '%') escape '\\'"
            + " or h.id in (select s.hostId from HostServiceEntity s"
            + " where s.name like concat('%', :keyword, '%') escape '\\')")
    Set<Long> findIdByKeyword(String keyword);

    /**
     * Ids of hosts of the given types. Hosts with no type never match, since a null type_id is not
     * in any list.
     */
    @Query("select h.id from HostEntity h where h.type.id in :hostTypeIds")
    List<Long> findHostIdByHostTypeIdIn(List<Long> hostTypeIds);

    /**
     * Reaches the region through the IDC by an implicit inner join, so hosts without an IDC are
     * left out.
     */
    @Query("select h.id from HostEntity h where h.idc.region.id in :regionIds")
    Set<Long> findIdByRegionIds(List<Long> regionIds);

    /**
     * Reads the service table rather than hosts. A host with services of several listed types
     * appears once, because of distinct and the Set.
     */
    @Query("select distinct s.hostId from HostServiceEntity s where s.type in :serviceTypes")
    Set<Long> findIdByServiceTypes(List<HostServiceType> serviceTypes);

    /**
     * Exact name match, unlike findIdByServiceTypeAndServiceNameLike.
     */
    @Query("select distinct s.hostId from HostServiceEntity s where s.type = :serviceType and s.name = :serviceName")
    Set<Long> findIdByServiceTypeAndServiceName(HostServiceType serviceType, String serviceName);

    /**
     * Hosts with a service of the type whose name contains serviceName.
     */
    @Query("select distinct s.hostId from HostServiceEntity s"
            + " where s.type = :serviceType and s.name like concat('%', :serviceName, '%')")
    Set<Long> findIdByServiceTypeAndServiceNameLike(HostServiceType serviceType, String serviceName);

    /**
     * Ids only, without loading the entities or their eagerly fetched services.
     */
    @Query("select h.id from HostEntity h")
    List<Long> findAllIds();
}
