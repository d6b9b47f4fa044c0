package com.veldevel.ocp.core.metadb.repo.certificate;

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
 * One file of a certificate group.
 */
@Getter
@Setter
@Entity
@Table(name = "certificate_file")
public class CertificateFileEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "certificate_group_id", nullable = false)
    private CertificateGroupEntity group;
    @Column(name = "file_name", nullable = false)
    private String fileName;
    /**
     * Expiry of the certificate in epoch seconds; null for files that do not expire, such as keys.
     */
    @Column(name = "expire_time")
    private Long expireTime;
}
