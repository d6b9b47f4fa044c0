/*
 * JPA entity for the collector_source_config table that maps an event name to the scenario it
 * triggers; the database assigns the id on insert.
 */
package com.veldevel.ocp.collector.base;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * Which collection scenario an event triggers, and whether it is on.
 */
@Data
@Entity
@Table(name = "collector_source_config")
public class CollectorSourceConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so a lookup by event name finds at most one row.
     */
    @Column(unique = true)
    private String triggerEventName;

    private Long scenarioId;

    private String scenarioName;

    private String triggerType;

    private Boolean enabled;
}
