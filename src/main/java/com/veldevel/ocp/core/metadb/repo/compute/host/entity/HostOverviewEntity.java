/*
 * Maps a few columns of compute_host as a read-only entity, so bulk reads load id, IP, status and
 * hardware config without the host's VPC, IDC, type, services or agent. Because of @Immutable,
 * Hibernate does not write back changes made to loaded instances.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.model.host.HardwareConfig;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Read-only view of a host row without its associations, for bulk reads. Columns as in
 * HostEntity.
 */
@Data
@Entity
@Immutable
@Table(name = "compute_host")
public class HostOverviewEntity {

    /**
     * No generator here; the ids are the ones the HostEntity rows received.
     */
    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "inner_ip_address")
    private String innerIpAddress;

    /**
     * Stored as the constant's name, as in HostEntity.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private HostStatus status;

    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "hardware_config")
    private HardwareConfig hardwareConfig;
}
