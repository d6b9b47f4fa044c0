/*
 * Looks up a stored setting by its unique key, as an Optional that is empty when the key is
 * absent.
 */
package com.veldevel.ocp.core.metadb.repo.property;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PropertyRepository extends JpaRepository<PropertyEntity, Long> {

    Optional<PropertyEntity> findByKey(String key);
}
