/*
 * Maps one binlog server, which belongs to exactly one binlog cluster loaded eagerly with it;
 * BinlogServerRepository.findAllByClusterId lists a cluster's servers through this relation.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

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
 * A binlog server of a binlog cluster, on a host.
 */
@Getter
@Setter
@Entity
@Table(name = "binlog_server")
public class BinlogServerEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * optional = false lets Hibernate use an inner join and requires a cluster before the server
     * can be saved.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "binlog_cluster_id", nullable = false)
    private BinlogClusterEntity cluster;
    /**
     * hostId is a plain id, not a relation, so no host is loaded with the server.
     */
    @Column(name = "host_id", nullable = false)
    private Long hostId;
    /**
     * The port of the server's service (its admin API).
     */
    @Column(name = "port")
    private Integer port;
}
