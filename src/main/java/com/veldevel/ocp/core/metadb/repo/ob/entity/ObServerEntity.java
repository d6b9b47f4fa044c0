/*
 * Maps a row of ob_server to a JPA entity that eagerly loads its cluster and its zone with it.
 * Status is stored as the enum constant name. isNotDeleted and getAddress derive values from the
 * loaded fields without querying the database.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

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
 * A server process of a cluster, in one zone and on one host.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_server")
public class ObServerEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * Required and loaded eagerly, so reading a server also loads its cluster row.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "cluster_id", nullable = false)
    private ObClusterEntity cluster;
    /**
     * Optional, so a null zone_id leaves zone null. This is the owning side of
     * ObZoneEntity.servers, so setting it here is what persists the server-to-zone link.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "zone_id")
    private ObZoneEntity zone;
    @Column(name = "host_id")
    private Long hostId;
    @Column(name = "ip", nullable = false)
    private String ip;
    /**
     * RPC port.
     */
    @Column(name = "port", nullable = false)
    private Integer port;
    @Column(name = "sql_port")
    private Integer sqlPort;
    /**
     * Stored by constant name, so renaming an ObServerStatus constant stops existing rows from
     * being read.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private ObServerStatus status;
    @Column(name = "install_path")
    private String installPath;
    @Column(name = "run_path")
    private String runPath;
    @Column(name = "run_user")
    private String runUser;
    /**
     * Whether a root service runs on this server.
     */
    @Column(name = "with_rootserver")
    private Boolean withRootserver;

    /**
     * Only DELETED is excluded, so a null status also counts as not deleted.
     */
    public boolean isNotDeleted() {
        return status != ObServerStatus.DELETED;
    }

    /**
     * "ip:port" with the RPC port.
     */
    public String getAddress() {
        // Plain concatenation with the RPC port, not the SQL port: port 2882 gives an address
        // ending ":2882", and a null port gives the text null after the colon.
        return ip + ":" + port;
    }
}
