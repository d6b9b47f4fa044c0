package com.veldevel.ocp.core.metadb.repo.arbitration;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A named group of arbitration services that stand in for each other, all on one version.
 */
@Getter
@Setter
@Entity
@Table(name = "arbitration_service_group")
public class ArbitrationServiceGroupEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "name", nullable = false, unique = true)
    private String name;
    @Column(name = "version")
    private String version;
}
