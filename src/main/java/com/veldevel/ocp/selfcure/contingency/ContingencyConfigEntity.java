/*
 * Maps one row of selfcure_contingency_config: a named contingency plan bound to an event name,
 * with an enabled flag and its target matcher kept as JSON text of up to 4096 characters. The
 * database generates the id on insert, so a new entity leaves it null.
 */
package com.veldevel.ocp.selfcure.contingency;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored contingency config; its target matcher is kept as JSON.
 */
@Getter
@Setter
@Entity
@Table(name = "selfcure_contingency_config")
public class ContingencyConfigEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "name", nullable = false)
    private String name;
    @Column(name = "event_name", nullable = false)
    private String eventName;
    @Column(name = "enabled", nullable = false)
    private Boolean enabled;
    @Column(name = "target_matcher_json", length = 4096)
    private String targetMatcherJson;
}
