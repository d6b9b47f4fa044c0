/*
 * Maps a log service server row that places a host, given by plain id, in a log service zone.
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
 * A log service process on a host, in one zone of a log service cluster.
 */
@Getter
@Setter
@Entity
@Table(name = "logservice_server")
public class LogServiceServerEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * Eager, and since the zone's cluster is eager too, loading a server also loads its zone and
     * cluster.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "logservice_zone_id")
    private LogServiceZoneEntity zone;
    /**
     * Required host reference as a bare id, not a relation.
     */
    @Column(name = "host_id", nullable = false)
    private Long hostId;
}
