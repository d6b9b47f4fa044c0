/*
 * Maps one proxy process row, tied to its cluster through obproxy_cluster_id and to a host by id,
 * with its address, install path, version and status.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;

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
 * One proxy process of a proxy cluster, on a host.
 */
@Getter
@Setter
@Entity
@Table(name = "obproxy_server")
public class ObproxyServerEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * Owning side of the cluster relation: this field decides the stored cluster id, and loading a
     * server eagerly loads its cluster.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "obproxy_cluster_id", nullable = false)
    private ObproxyClusterEntity cluster;
    @Column(name = "host_id", nullable = false)
    private Long hostId;
    @Column(name = "ip", nullable = false)
    private String ip;
    @Column(name = "sql_port", nullable = false)
    private Integer sqlPort;
    @Column(name = "install_path")
    private String installPath;
    /**
     * Read by ObproxyClusterEntity.getMinObProxyVersion, which skips a null value.
     */
    @Column(name = "version")
    private String version;
    /**
     * Stored as the enum constant's name, so renaming a constant breaks existing rows.
     */
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private ObproxyServerStatus status;
    /**
     * The proxy_id parameter of the process, kept unique among proxies serving the same clusters.
     */
    @Column(name = "obproxy_id")
    private Long obproxyId;
}
