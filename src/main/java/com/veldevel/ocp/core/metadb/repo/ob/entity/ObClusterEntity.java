/*
 * Maps a managed cluster in ob_cluster with its state enums, JSON text columns and plain-id links
 * to a credential and a log service cluster. VPC, arbitration service and certificate group load
 * eagerly as many-to-one relations. Zones, servers and tenants are inverse one-to-many lists, also
 * eager, with no cascade, so saving a cluster does not save them. ObClusterOverviewEntity maps the
 * same table read-only without the lists.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A managed database cluster. Clusters of one primary/standby group share the name; name and
 * obClusterId together identify a cluster. Its zones, servers and tenants are loaded with it.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_cluster")
public class ObClusterEntity {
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
    /**
     * Enums here are stored by constant name, so renaming a constant breaks reading existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private ObClusterType type;
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private ObClusterStatus status;
    @Enumerated(EnumType.STRING)
    @Column(name = "sync_status")
    private ObSyncStatus syncStatus;
    @Enumerated(EnumType.STRING)
    @Column(name = "cluster_mode")
    private ClusterMode clusterMode;
    /**
     * ClusterAttributes as JSON.
     */
    @Column(name = "attributes_json", columnDefinition = "TEXT")
    private String attributesJson;
    /**
     * User who added the cluster to OCP; may be empty.
     */
    @Column(name = "creator")
    private String creator;
    /**
     * Root server list kept as raw JSON text; the mapping does not parse it.
     */
    @Column(name = "rootserver_json", columnDefinition = "TEXT")
    private String rootserverJson;
    /**
     * Object storage credential of a shared-storage cluster.
     */
    @Column(name = "credential_id")
    private Long credentialId;
    /**
     * Plain id with no relation, and LogServiceClusterEntity holds no link back.
     */
    @Column(name = "log_service_cluster_id")
    private Long logServiceClusterId;
    @Column(name = "ob_start_time")
    private OffsetDateTime obStartTime;
    /**
     * Nullable join column; a null vpc_id loads as a null vpc.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "vpc_id")
    private VpcEntity vpc;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "arbitration_service_id")
    private ArbitrationServiceEntity arbitrationService;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "certificate_group_id")
    private CertificateGroupEntity certificateGroup;
    /**
     * ObZoneEntity.cluster owns the foreign key, so adding here saves nothing; SUBSELECT loads
     * zones for every cluster a query returned in one extra select, e.g. 20 clusters need 2
     * statements, not 21.
     */
    @OneToMany(mappedBy = "cluster", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<ObZoneEntity> zones = new ArrayList<>();
    /**
     * Same loading as zones; ObServerEntity.cluster owns the foreign key.
     */
    @OneToMany(mappedBy = "cluster", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<ObServerEntity> servers = new ArrayList<>();
    /**
     * Owned by ObTenantEntity.obCluster, a different property name from the one zones and servers
     * use.
     */
    @OneToMany(mappedBy = "obCluster", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<ObTenantEntity> tenants = new ArrayList<>();
}
