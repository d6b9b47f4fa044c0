package com.veldevel.ocp.core.metadb.repo.compute;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * Configured zones (data center names) with the region each is in and a free-text description.
 */
@Data
@Entity
@Table(name = "ocp_zone_conf")
public class ZoneConfEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "zone", nullable = false, unique = true)
    private String zone;

    @Column(name = "region", nullable = false)
    private String region;

    @Column(name = "info")
    private String info;
}
