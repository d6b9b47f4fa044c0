/*
 * Spring Data repository for source configs; the lookup method's query is derived from the method
 * name.
 */
package com.veldevel.ocp.collector.base;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CollectorSourceConfigRepository extends JpaRepository<CollectorSourceConfig, Long> {

    Optional<CollectorSourceConfig> findByTriggerEventName(String triggerEventName);
}
