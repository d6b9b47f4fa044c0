/*
 * Maps a row of ob_tenant_compaction to a JPA entity with a generated id and Lombok accessors. The
 * tenant and the cluster are held as plain id columns, not relationships.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompactionStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * The major compaction state of a tenant as last collected from its cluster: one row a tenant.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_tenant_compaction")
public class ObTenantCompactionEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;
    /**
     * Unique, so a tenant has at most one row. Saving a second entity with the same tenantId fails
     * in the database instead of adding another row, so update the existing row.
     */
    @Column(name = "tenant_id", nullable = false, unique = true)
    private Long tenantId;
    @Column(name = "ob_tenant_id")
    private Long obTenantId;
    /**
     * Stored by constant name, so renaming an ObTenantCompactionStatus constant stops existing
     * rows from being read.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private ObTenantCompactionStatus status;
    @Column(name = "frozen_scn")
    private Long frozenScn;
    @Column(name = "last_scn")
    private Long lastScn;
    @Column(name = "suspend")
    private Boolean suspend;
    @Column(name = "collect_time")
    private OffsetDateTime collectTime;
}
