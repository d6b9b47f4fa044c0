/*
 * Maps one row of the ob_license_info table to a JPA entity with Lombok-generated getters and
 * setters. The row points to its cluster only through a plain id column, not a relationship. The
 * licence options list is stored in a single column through a converter.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;
import com.veldevel.ocp.core.util.jpa.ObLicenseOptionConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

/**
 * A licence imported into a cluster. A cluster keeps every licence imported; the one with the
 * latest import time is in force.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_license_info")
public class ObLicenseInfoEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;
    @Column(name = "license_id")
    private String licenseId;
    @Column(name = "end_user")
    private String endUser;
    @Column(name = "license_code")
    private String licenseCode;
    @Column(name = "license_type")
    private String licenseType;
    @Column(name = "product_type")
    private String productType;
    @Column(name = "issuance_date")
    private OffsetDateTime issuanceDate;
    @Column(name = "activation_time")
    private OffsetDateTime activationTime;
    @Column(name = "expired_time")
    private OffsetDateTime expiredTime;
    /**
     * ObLicenseOptionConverter turns the list into the single column value and back, so the stored
     * format is defined there and not by JPA.
     */
    @Convert(converter = ObLicenseOptionConverter.class)
    @Column(name = "options")
    private List<ObLicenseOption> options;
    @Column(name = "node_num")
    private Integer nodeNum;
    /**
     * Hibernate sets this when the row is first inserted. updatable = false keeps later saves from
     * changing it, so it holds the import time that decides which licence is in force.
     */
    @CreationTimestamp
    @Column(name = "import_time", updatable = false)
    private OffsetDateTime importTime;
}
