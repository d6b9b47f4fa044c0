/*
 * Maps a proxy cluster row together with its VPC, its servers and its links to database clusters,
 * all fetched eagerly, and derives the cluster's lowest server version from the servers it has
 * loaded. getMinObProxyVersion streams the server versions through compareVersion, which splits
 * each version into numeric parts and reads each part with parsePart. The servers and obLinks sets
 * are the inverse side of their relations, so their rows are written through ObproxyServerEntity
 * and ObLinkEntity.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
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

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A proxy cluster. Its servers and its links to database clusters are loaded with it.
 */
@Getter
@Setter
@Entity
@Table(name = "obproxy_cluster")
public class ObproxyClusterEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * Unique, so ObproxyClusterRepository.findByName yields at most one cluster.
     */
    @Column(name = "name", nullable = false, unique = true)
    private String name;
    /**
     * Stored as the enum constant's name, so renaming a constant leaves old rows unreadable.
     */
    @Column(name = "work_mode")
    @Enumerated(EnumType.STRING)
    private ObproxyWorkMode workMode;
    /**
     * LOCK while an operation holds the cluster.
     */
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private ObproxyClusterLockStatus status;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "vpc_id")
    private VpcEntity vpc;
    /**
     * Changed in bulk by ObproxyClusterRepository.updateClusterCertificateGroup, which does not
     * refresh an instance that is already loaded.
     */
    @Column(name = "certificate_group_id")
    private Long certificateGroupId;
    /**
     * Operating system of the installed package, null until detected.
     */
    @Column(name = "package_operating_system")
    private String packageOperatingSystem;
    /**
     * Inverse side of ObproxyServerEntity.cluster: adding a server to this set alone does not set
     * that server's cluster column. SUBSELECT loads the servers of all clusters read by one query
     * in a single extra query.
     */
    @OneToMany(mappedBy = "cluster", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private Set<ObproxyServerEntity> servers = new HashSet<>();
    @OneToMany(mappedBy = "obproxyCluster", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private Set<ObLinkEntity> obLinks = new HashSet<>();

    /**
     * True both for an empty set and for a set that the setter replaced with null.
     */
    public boolean isEmptyCluster() {
        return servers == null || servers.isEmpty();
    }

    /**
     * Lowest version among the servers, null when there are none.
     */
    public String getMinObProxyVersion() {
        // The field starts as an empty set, but the setter can put null in it.
        if (servers == null) {
            return null;
        }
        // Servers with a null version are dropped before comparing, so a cluster whose versions
        // are all null also gives null.
        return servers.stream().map(ObproxyServerEntity::getVersion)
                .filter(Objects::nonNull)
                .min(ObproxyClusterEntity::compareVersion)
                .orElse(null);
    }

    /**
     * Same as getMinObProxyVersion.
     */
    public String getMinVersion() {
        return getMinObProxyVersion();
    }

    /**
     * Compares dotted versions part by part as numbers, ignoring a build suffix after '-'; for
     * example 4.2.1 < 4.10.0 and 4.0.0-5b2629d5 equals 4.0.0.
     */
    private static int compareVersion(String a, String b) {
        // Text from the first '-' on is dropped before splitting on dots; a version with no '-' is
        // used whole.
        String[] pa = a.split("-")[0].split("\\.");
        String[] pb = b.split("-")[0].split("\\.");
        // Missing parts count as 0, so 4.2 equals 4.2.0, and the first part that differs decides
        // the order.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long na = i < pa.length ? parsePart(pa[i]) : 0;
            long nb = i < pb.length ? parsePart(pb[i]) : 0;
            if (na != nb) {
                return Long.compare(na, nb);
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        // Keeps only the leading digits, so "1rc2" gives 1 and "rc" gives 0. A digit run too long
        // for a long makes parseLong throw NumberFormatException.
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
