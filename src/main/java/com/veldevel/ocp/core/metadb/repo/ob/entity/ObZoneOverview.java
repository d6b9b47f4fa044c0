package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

import org.hibernate.annotations.Immutable;

/**
 * Read-only view of the ob_zone table. Its columns are declared as in ObZoneEntity, which maps the
 * same table.
 */
@Getter
@Entity
@Immutable
@Table(name = "ob_zone")
public class ObZoneOverview {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;
    @Column(name = "name", nullable = false)
    private String name;
}
