/*
 * Maps the compute_host_agent table, one agent row per host, with the unique host_id tying it to
 * its host. HostAgentRepository reads and deletes these rows by host id, and HostEntity reaches
 * the row through a formula on host_id.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.compute.HostAgentStatus;

import java.time.OffsetDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * The agent installed on a host; one row per host.
 */
@Data
@Entity
@Table(name = "compute_host_agent")
public class HostAgentEntity {

    /**
     * Assigned by the database on insert, so it stays null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Unique, so inserting a second agent row for the same host fails, and deleting by host id
     * removes at most one row.
     */
    @Column(name = "host_id", nullable = false, unique = true)
    private Long hostId;

    @Column(name = "version")
    private String version;

    @Column(name = "software_package_id")
    private Long softwarePackageId;

    @Column(name = "install_home")
    private String installHome;

    @Column(name = "log_home")
    private String logHome;

    /**
     * Held as text rather than a number, like monitorPort.
     */
    @Column(name = "manager_port")
    private String managerPort;

    @Column(name = "monitor_port")
    private String monitorPort;

    /**
     * Stored as the constant's name, so renaming a HostAgentStatus constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private HostAgentStatus status;

    /**
     * When the agent was last seen alive.
     */
    @Column(name = "last_available_time")
    private OffsetDateTime lastAvailableTime;

    /**
     * When the agent was last installed or reinstalled.
     */
    @Column(name = "last_install_time")
    private OffsetDateTime lastInstallTime;
}
