/*
 * Maps a row of ob_tenant_zone_unit_quota to a JPA entity. The unique constraint on tenant_id and
 * zone_name allows one row per tenant and zone, so a second save for the same pair fails in the
 * database.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.Setter;

/**
 * The resource units a tenant has in one zone: their unit spec and how many.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_tenant_zone_unit_quota",
        uniqueConstraints = @UniqueConstraint(columnNames = {"tenant_id", "zone_name"}))
public class ObTenantZoneUnitQuotaEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "tenant_id", nullable = false)
    private Long tenantId;
    @Column(name = "zone_name", nullable = false)
    private String zoneName;
    // Refers to a spec by name, not by id. ObUnitSpecEntity.name is unique, so the name picks out
    // a single spec.
    @Column(name = "unit_spec_name")
    private String unitSpecName;
    @Column(name = "unit_count")
    private Integer unitCount;
}
