/*
 * Maps compute_host_agent_process rows, one for each named process of a host's agent, with its
 * start command and mode, its ports and whether it runs. HostAgentProcessRepository lists and
 * deletes these rows per host.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;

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
 * A process of the agent of a host, e.g. its manager. Ports hold ";" between several.
 */
@Data
@Entity
@Table(name = "compute_host_agent_process", uniqueConstraints = @UniqueConstraint(columnNames = {"host_id", "name"}))
public class HostAgentProcessEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "host_id", nullable = false)
    private Long hostId;

    // Together with host_id it forms the unique pair, so each process name appears once per host.
    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "start_command")
    private String startCommand;

    // Stored as the constant's name, and may be null.
    @Enumerated(EnumType.STRING)
    @Column(name = "start_mode")
    private HostAgentProcessStartMode startMode;

    // Several ports are joined by ';', e.g. "8088;8089" for two.
    @Column(name = "ports")
    private String ports;

    // A Boolean wrapper, so besides true and false it can read as null.
    @Column(name = "running")
    private Boolean running;
}
