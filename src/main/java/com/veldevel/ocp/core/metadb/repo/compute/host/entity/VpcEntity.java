/*
 * Maps compute_vpc rows, the networks within which a host's inner IP and SSH port identify it.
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
 * A network (VPC) hosts belong to. The VPC with id OcpConstant.SYSTEM_VPC_ID always exists.
 */
@Data
@Entity
@Table(name = "compute_vpc")
public class VpcEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Unique, so HostRepository can look hosts up by VPC name together with IP and port.
     */
    @Column(name = "name", nullable = false, unique = true)
    private String name;

    @Column(name = "description")
    private String description;
}
