/*
 * Maps a row of ob_tenant to a JPA entity that eagerly loads its cluster and, when one is set, its
 * primary tenant, which is another ObTenantEntity. Enum columns are stored by constant name.
 * getClusterId and isSys derive values from the loaded fields. ObTenantOverview maps the same
 * table using plain ids.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A tenant of a cluster. A standby tenant points to the tenant it replicates from.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_tenant")
public class ObTenantEntity {
    /**
     * isSys compares this with name case-sensitively, so a tenant named SYS does not match.
     */
    private static final String SYS_TENANT_NAME = "sys";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * The field is named obCluster, so derived repository queries on the cluster go through this
     * path, as in findByObClusterId.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "cluster_id", nullable = false)
    private ObClusterEntity obCluster;
    /**
     * Tenant id inside the cluster.
     */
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
    @Column(name = "locality", length = 1024)
    private String locality;
    @Column(name = "primary_zone", length = 1024)
    private String primaryZone;
    /**
     * An eager self-reference: reading a tenant also loads the tenant it points to, and that
     * tenant's own primary in turn. Null when the tenant has no primary.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "primary_tenant_id")
    private ObTenantEntity primaryTenant;
    @Column(name = "service_name")
    private String serviceName;
    @Enumerated(EnumType.STRING)
    @Column(name = "service_name_status")
    private ServiceNameStatus serviceNameStatus;
    @Enumerated(EnumType.STRING)
    @Column(name = "arbitration_status")
    private TenantArbitrationStatus arbitrationStatus;

    /**
     * Id of the tenant's cluster, also for a tenant built in memory with only its cluster set.
     */
    public Long getClusterId() {
        // Reads the id from the associated object, not from a column. It returns null when
        // obCluster is unset, and it works on an unsaved tenant whose cluster object carries only
        // an id.
        return obCluster == null ? null : obCluster.getId();
    }

    public boolean isSys() {
        // Calling equals on the constant makes a null name return false instead of throwing.
        return SYS_TENANT_NAME.equals(name);
    }

    /**
     * The client addresses the tenant admits, as the cluster last reported them.
     */
    @Column(name = "whitelist", length = 4096)
    private String whitelist;
}
