package com.veldevel.ocp.core.metadb.repo.arbitration;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.Getter;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

/**
 * Read-only view of an arbitration service (see ArbitrationServiceEntity) without its relations.
 * A subselect rather than a second mapping of the table, so that only the entity shapes its DDL.
 */
@Getter
@Entity
@Immutable
@Subselect("SELECT a.id, a.host_id, a.svr_ip, a.svr_port FROM arbitration_service a")
@Synchronize("arbitration_service")
public class ArbitrationServiceOverview {
    @Id
    @Column(name = "id")
    private Long id;
    @Column(name = "host_id")
    private Long hostId;
    @Column(name = "svr_ip")
    private String svrIp;
    @Column(name = "svr_port")
    private Integer svrPort;
}
