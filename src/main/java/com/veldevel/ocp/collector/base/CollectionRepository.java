/*
 * Spring Data JPA repository for Collection rows, keyed by Long id.
 */
package com.veldevel.ocp.collector.base;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CollectionRepository extends JpaRepository<Collection, Long> {
}
