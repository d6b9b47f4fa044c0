/*
 * Reads and removes the stored current parameter values of a host or cluster.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.parameter.ServiceType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface HostAgentConfigPropertiesChangeRepository
        extends JpaRepository<HostAgentConfigPropertiesChangeEntity, Long> {

    /**
     * Returns every stored parameter of the service, or an empty list when there are none.
     */
    List<HostAgentConfigPropertiesChangeEntity> findByServiceIdAndServiceType(Long serviceId, ServiceType serviceType);

    /**
     * Null when the parameter has no stored value for the service.
     */
    HostAgentConfigPropertiesChangeEntity findByServiceIdAndServiceTypeAndName(Long serviceId,
            ServiceType serviceType, String name);

    /**
     * A bulk delete of every parameter of one service; it bypasses the persistence context, so
     * entities already loaded stay in memory, and returns the deleted row count. Spring binds
     * :serviceId and :serviceType by parameter name, so the signature's order need not match the
     * query's.
     */
    @Transactional
    @Modifying
    @Query("delete from HostAgentConfigPropertiesChangeEntity e"
            + " where e.serviceType = :serviceType and e.serviceId = :serviceId")
    int deleteByServiceTypeAndServiceId(Long serviceId, ServiceType serviceType);
}
