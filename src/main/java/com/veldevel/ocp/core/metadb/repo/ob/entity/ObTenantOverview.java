/*
 * Maps the ob_tenant table a second time, read-only, with cluster_id and primary_tenant_id as
 * plain Long columns, so loading tenants here brings in no cluster or primary-tenant rows. Only
 * getters are generated, and @Immutable makes Hibernate ignore changes to loaded instances.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

import org.hibernate.annotations.Immutable;

/**
 * Read-only view of the ob_tenant table, with ids in place of the related rows. Its columns are
 * declared as in ObTenantEntity, which maps the same table.
 */
@Getter
@Entity
@Immutable
@Table(name = "ob_tenant")
public class ObTenantOverview {
    /**
     * Shares the ob_tenant id with ObTenantEntity, so the same id identifies the tenant in both
     * mappings.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;
    @Column(name = "ob_tenant_id")
    private Long obTenantId;
    @Column(name = "name", nullable = false)
    private String name;
    @Enumerated(EnumType.STRING)
    @Column(name = "mode")
    private TenantMode mode;
    @Enumerated(EnumType.STRING)
    @Column(name = "role")
    private TenantRole role;
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private TenantStatus status;
    /**
     * The same column as ObTenantEntity.primaryTenant, read as a bare id. It is null when the
     * tenant has no primary.
     */
    @Column(name = "primary_tenant_id")
    private Long primaryTenantId;
}
