/*
 * Maps cluster history events copied into the metadb, each tagged with one of two source strings
 * and carrying time, module, event name, server address and a JSON detail text.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

/**
 * An event of a cluster's history (root service or server events), copied into the metadb.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_cluster_event")
public class ObClusterEventEntity {

    /**
     * Values for source; the column is plain text, so the mapping rejects no other string.
     */
    public static final String SOURCE_ROOT_SERVICE = "ROOT_SERVICE";
    public static final String SOURCE_SERVER = "SERVER";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;
    /**
     * Required; holds SOURCE_ROOT_SERVICE or SOURCE_SERVER.
     */
    @Column(name = "source", nullable = false)
    private String source;
    /**
     * java.sql.Timestamp, unlike the OffsetDateTime used by the other entities here.
     */
    @Column(name = "event_time")
    private Timestamp eventTime;
    @Column(name = "module")
    private String module;
    @Column(name = "event")
    private String event;
    @Column(name = "svr_ip")
    private String svrIp;
    /**
     * Boxed, so null when the event carries no port.
     */
    @Column(name = "svr_port")
    private Integer svrPort;
    /**
     * The event's named values, as a JSON object.
     */
    @Column(name = "detail", length = 4096)
    private String detail;
}
