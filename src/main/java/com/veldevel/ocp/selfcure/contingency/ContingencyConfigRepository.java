/*
 * Spring Data repository for stored contingency configs; findByEventName returns every row with
 * that event name, or an empty list.
 */
package com.veldevel.ocp.selfcure.contingency;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ContingencyConfigRepository extends JpaRepository<ContingencyConfigEntity, Long> {

    List<ContingencyConfigEntity> findByEventName(String eventName);
}
