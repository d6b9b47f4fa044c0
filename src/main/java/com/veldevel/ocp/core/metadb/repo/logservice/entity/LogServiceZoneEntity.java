/*
 * Maps a zone of a log service cluster; every zone must point at one cluster.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A zone of a log service cluster.
 */
@Getter
@Setter
@Entity
@Table(name = "logservice_zone")
public class LogServiceZoneEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * Required, and the mapping does not make it unique within a cluster.
     */
    @Column(name = "name", nullable = false)
    private String name;
    /**
     * optional=false with a non-null join column: a zone cannot be saved without its cluster,
     * which loads eagerly with it.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "logservice_cluster_id", nullable = false)
    private LogServiceClusterEntity cluster;
}
