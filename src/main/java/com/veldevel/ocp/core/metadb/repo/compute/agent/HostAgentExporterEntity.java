/*
 * Maps compute_host_agent_exporter rows, each a URL registered for one host and one service type.
 * The unique pair of host_id and service_type is the key that HostAgentExporterRepository looks up
 * and deletes by.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.Data;

/**
 * A metrics endpoint of a host's agent registered for collection: one per host and service type.
 */
@Data
@Entity
@Table(name = "compute_host_agent_exporter",
        uniqueConstraints = @UniqueConstraint(columnNames = {"host_id", "service_type"}))
public class HostAgentExporterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    // Not unique on its own, because a host holds one row for each service type.
    @Column(name = "host_id", nullable = false)
    private Long hostId;

    // Stored by name and part of the unique pair, so a second exporter of the same type for a host
    // fails on insert instead of adding a row.
    @Enumerated(EnumType.STRING)
    @Column(name = "service_type", nullable = false)
    private HostServiceType serviceType;

    @Column(name = "url", nullable = false)
    private String url;
}
