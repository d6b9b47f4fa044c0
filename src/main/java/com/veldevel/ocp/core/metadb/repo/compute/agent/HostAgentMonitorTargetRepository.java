package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Targets are tied to a host service by its id; the queries by service name join the host
 * services.
 */
@Repository
public interface HostAgentMonitorTargetRepository extends JpaRepository<HostAgentMonitorTargetEntity, Long> {

    @Query("select t from HostAgentMonitorTargetEntity t"
            + " where t.hostServiceId = :serviceId and t.exporterName = :exporterName")
    Optional<HostAgentMonitorTargetEntity> findMonitorTargetByServiceIdAndExporterName(Long serviceId,
            String exporterName);

    @Query("select distinct t.exporterName from HostAgentMonitorTargetEntity t, HostServiceEntity s"
            + " where t.hostServiceId = s.id and t.hostId in :hostIds"
            + " and s.type = :serviceType and s.name = :serviceName")
    List<String> findExporterNamesByHostIdsAndServiceName(List<Long> hostIds, HostServiceType serviceType,
            String serviceName);

    @Query("select t from HostAgentMonitorTargetEntity t, HostServiceEntity s"
            + " where t.hostServiceId = s.id and t.hostId = :hostId and s.name = :serviceName")
    List<HostAgentMonitorTargetEntity> findAllMonitorTargetByHostIdAndServiceName(Long hostId, String serviceName);

    /**
     * Deletes the hosts' targets of the named service. Targets whose service row is already gone
     * (the service was removed from the host first) are deleted too.
     */
    @Transactional
    @Modifying
    @Query("delete from HostAgentMonitorTargetEntity t where t.hostId in :hostIds and ("
            + "t.hostServiceId in (select s.id from HostServiceEntity s"
            + " where s.type = :serviceType and s.name = :serviceName)"
            + " or t.hostServiceId not in (select s.id from HostServiceEntity s))")
    int deleteByHostIdsAndServiceName(List<Long> hostIds, HostServiceType serviceType, String serviceName);

    @Transactional
    @Modifying
    @Query("delete from HostAgentMonitorTargetEntity t where t.hostId = :hostId")
    int deleteByHostId(Long hostId);
}
