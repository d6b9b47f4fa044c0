/*
 * Maps each row of a joined SQL query, not a table, giving one read-only row per server with its
 * zone name and its cluster's version. @Synchronize lists the three source tables, so Hibernate
 * flushes pending changes to them before querying this entity.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.Getter;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

/**
 * Read-only view of a server (see ObServerEntity) with its zone name and the version of its
 * cluster.
 */
@Getter
@Entity
@Immutable
@Subselect("SELECT s.id, s.cluster_id, s.host_id, z.name AS zone_name, c.ob_version AS version"
        + " FROM ob_server s JOIN ob_cluster c ON c.id = s.cluster_id LEFT JOIN ob_zone z ON z.id = s.zone_id")
@Synchronize({"ob_server", "ob_zone", "ob_cluster"})
public class ObServerOverview {
    @Id
    @Column(name = "id")
    private Long id;
    @Column(name = "cluster_id")
    private Long clusterId;
    @Column(name = "host_id")
    private Long hostId;
    // Null for a server without a zone, because ob_zone is left-joined. The inner join on
    // ob_cluster leaves out servers whose cluster row is missing.
    @Column(name = "zone_name")
    private String zoneName;
    @Column(name = "version")
    private String version;
}
