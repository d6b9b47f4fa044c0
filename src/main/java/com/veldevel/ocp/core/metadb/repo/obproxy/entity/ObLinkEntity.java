/*
 * Maps a row of obproxy_ob_link to a JPA entity that ties a proxy cluster to a database cluster,
 * identified by name and id. getObIdentifier combines those two values into one string.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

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
 * A database cluster that a proxy cluster serves, reached with the given (read-only) username.
 */
@Getter
@Setter
@Entity
@Table(name = "obproxy_ob_link")
public class ObLinkEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * Loaded lazily, so touching it after the session has closed raises a lazy-loading error. The
     * column is required.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "obproxy_cluster_id", nullable = false)
    private ObproxyClusterEntity obproxyCluster;
    @Column(name = "ob_cluster_name", nullable = false)
    private String obClusterName;
    /**
     * Stored as a plain value, not as a relation to ObClusterEntity.
     */
    @Column(name = "ob_cluster_id", nullable = false)
    private Long obClusterId;
    @Column(name = "username")
    private String username;

    /**
     * "clusterName:obClusterId", e.g. "obcluster:1001".
     */
    public String getObIdentifier() {
        // With name obcluster and id 1001 the result is obcluster:1001. A null field appears as
        // the text null.
        return obClusterName + ":" + obClusterId;
    }
}
