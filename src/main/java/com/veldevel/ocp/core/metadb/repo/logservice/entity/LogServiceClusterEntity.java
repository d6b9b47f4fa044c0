/*
 * Maps a log service cluster: a unique name, the id the service reports, an object storage
 * credential referenced by plain id, a status and a JSON attributes object.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A log service cluster serving shared-storage database clusters, with its object storage
 * credential.
 */
@Getter
@Setter
@Entity
@Table(name = "logservice_cluster")
public class LogServiceClusterEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * Unique column, so inserting a second cluster with the same name fails.
     */
    @Column(name = "name", nullable = false, unique = true)
    private String name;
    /**
     * The cluster id the log service itself reports.
     */
    @Column(name = "inner_cluster_id")
    private Long innerClusterId;
    /**
     * Object storage credential.
     */
    @Column(name = "credential_id")
    private Long credentialId;
    /**
     * Stored as the constant's name; null when unset.
     */
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private LogServiceClusterStatus status;
    /**
     * Hibernate converts LogServiceClusterAttributes to and from the JSON column, so its fields
     * need no columns of their own.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "attributes")
    private LogServiceClusterAttributes attributes;
}
