package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.Getter;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

/**
 * Read-only view of a binlog instance: a tenant binlog service (see ObTenantBinlogServiceEntity)
 * by its instance name and cluster id.
 */
@Getter
@Entity
@Immutable
@Subselect("SELECT s.id AS ob_tenant_binlog_service_id, s.binlog_instance_name AS instance_name,"
        + " s.binlog_cluster_id FROM ob_tenant_binlog_service s")
@Synchronize("ob_tenant_binlog_service")
public class BinlogInstanceOverviewEntity {
    @Id
    @Column(name = "ob_tenant_binlog_service_id")
    private Long obTenantBinlogServiceId;
    @Column(name = "instance_name")
    private String instanceName;
    @Column(name = "binlog_cluster_id")
    private Long binlogClusterId;
}
