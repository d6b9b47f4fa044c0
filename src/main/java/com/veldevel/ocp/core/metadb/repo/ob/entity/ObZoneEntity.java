/*
 * Maps a row of ob_zone to a JPA entity that eagerly loads its cluster and the servers placed in
 * it. The unique constraint on cluster_id and name is what lets ObZoneRepository find, update and
 * delete a zone by cluster id and name. Status is stored by enum constant name.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;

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
import jakarta.persistence.UniqueConstraint;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A zone of a cluster; the name is unique within the cluster.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_zone", uniqueConstraints = @UniqueConstraint(columnNames = {"cluster_id", "name"}))
public class ObZoneEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    // Required and loaded eagerly. ObZoneRepository queries reach the cluster id through
    // cluster.id.
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "cluster_id", nullable = false)
    private ObClusterEntity cluster;
    @Column(name = "name", nullable = false)
    private String name;
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private ObZoneStatus status;
    /**
     * CPU architecture of the zone's hosts, as the hosts report it.
     */
    @Column(name = "architecture")
    private String architecture;
    /**
     * Operating system of the installation packages used in the zone.
     */
    @Column(name = "package_operating_system")
    private String packageOperatingSystem;
    // The inverse side of ObServerEntity.zone, so adding a server to this list alone does not
    // persist the link; the server's zone must be set. SUBSELECT fetching loads the servers of all
    // zones read by one query with a single extra query, not one query per zone.
    @OneToMany(mappedBy = "zone", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<ObServerEntity> servers = new ArrayList<>();
}
