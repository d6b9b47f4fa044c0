/*
 * Maps a row of ob_unit_spec to a JPA entity with a generated id and Lombok accessors.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A named unit specification tenants' resource units are created from. Memory sizes are in
 * bytes.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_unit_spec")
public class ObUnitSpecEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * Unique, so ObUnitSpecRepository.findByName returns at most one spec, and quota rows can
     * refer to a spec by name alone.
     */
    @Column(name = "name", nullable = false, unique = true)
    private String name;
    /**
     * Double so that fractional core counts can be stored, for example 0.5.
     */
    @Column(name = "min_cpu_core_count")
    private Double minCpuCoreCount;
    @Column(name = "max_cpu_core_count")
    private Double maxCpuCoreCount;
    @Column(name = "min_memory_size")
    private Long minMemorySize;
    @Column(name = "max_memory_size")
    private Long maxMemorySize;
    @Column(name = "log_disk_size")
    private Long logDiskSize;
}
