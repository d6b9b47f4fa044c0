/*
 * Maps compaction rows that link to a cluster by plain id and hold version numbers, merge state
 * and the time of collection.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * A major compaction of a whole cluster (before 4.0), one row a frozen version, as last collected.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_cluster_compaction")
public class ObClusterCompactionEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;
    @Column(name = "frozen_version")
    private Long frozenVersion;
    @Column(name = "global_broadcast_version")
    private Long globalBroadcastVersion;
    @Column(name = "last_merged_version")
    private Long lastMergedVersion;
    /**
     * Free text as collected, not an enum.
     */
    @Column(name = "merge_status")
    private String mergeStatus;
    /**
     * Boxed, so null when the value was not collected.
     */
    @Column(name = "merge_error")
    private Boolean mergeError;
    /**
     * Raw number, unlike collectTime's OffsetDateTime; this mapping fixes no unit.
     */
    @Column(name = "frozen_time")
    private Long frozenTime;
    @Column(name = "collect_time")
    private OffsetDateTime collectTime;
}
