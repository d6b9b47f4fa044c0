/*
 * Links a tenant to the binlog cluster serving it and names its binlog instance there;
 * BinlogInstanceOverviewEntity reads the same table as a read-only view.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
 * The binlog service of a tenant: one binlog instance in a binlog cluster.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_tenant_binlog_service")
public class ObTenantBinlogServiceEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * Both relations are eager and required, so loading a service also loads its cluster and
     * tenant, and a row cannot be saved without both.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "binlog_cluster_id", nullable = false)
    private BinlogClusterEntity binlogCluster;
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "ob_tenant_id", nullable = false)
    private ObTenantEntity tenant;
    /**
     * The mapping puts no uniqueness constraint on the instance name.
     */
    @Column(name = "binlog_instance_name")
    private String binlogInstanceName;
}
