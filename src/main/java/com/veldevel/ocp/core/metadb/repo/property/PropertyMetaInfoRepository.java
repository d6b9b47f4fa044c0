/*
 * Reads agent parameter descriptions by service type, or a single one by name and service type.
 */
package com.veldevel.ocp.core.metadb.repo.property;

import com.veldevel.ocp.core.constant.parameter.ServiceType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * findByNameAndServiceType returns null when no row matches; the unique constraint on the two
 * columns allows at most one row.
 */
@Repository
public interface PropertyMetaInfoRepository extends JpaRepository<PropertyMetaInfoEntity, Long> {

    List<PropertyMetaInfoEntity> findAllByServiceType(ServiceType serviceType);

    PropertyMetaInfoEntity findByNameAndServiceType(String name, ServiceType serviceType);
}
