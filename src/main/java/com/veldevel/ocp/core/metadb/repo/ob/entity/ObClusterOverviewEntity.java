package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

import org.hibernate.annotations.Immutable;

/**
 * Read-only view of the ob_cluster table without the related rows. Its columns are declared as in
 * ObClusterEntity, which maps the same table.
 */
@Getter
@Entity
@Immutable
@Table(name = "ob_cluster")
public class ObClusterOverviewEntity implements ObClusterOverview {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "name", nullable = false)
    private String name;
    @Column(name = "ob_cluster_id", nullable = false)
    private Long obClusterId;
    @Column(name = "ob_version")
    private String obVersion;
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private ObClusterType type;
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private ObClusterStatus status;
    @Column(name = "attributes_json", columnDefinition = "TEXT")
    private String attributesJson;
    /**
     * User who added the cluster to OCP; may be empty.
     */
    @Column(name = "creator")
    private String creator;
}
