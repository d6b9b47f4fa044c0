package com.veldevel.ocp.core.metadb.repo.mc;

import java.time.OffsetDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * What this server knows locally of a management instance: when records were last copied from it.
 */
@Data
@Entity
@Table(name = "local_ocp_cluster_status")
public class LocalOcpClusterStatusEntity {
    @Id
    private Long id;

    @Column(name = "last_replication_time")
    private OffsetDateTime lastReplicationTime;
}
