/*
 * Maps compute_host_type rows, each a named machine type that HostEntity refers to through
 * type_id.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A named kind of machine (model or spec) hosts are grouped by.
 */
@Data
@Entity
@Table(name = "compute_host_type")
public class HostTypeEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Unique, so HostTypeRepository.findByName returns at most one type.
     */
    @Column(name = "name", nullable = false, unique = true)
    private String name;

    @Column(name = "description")
    private String description;
}
