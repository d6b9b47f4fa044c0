package com.veldevel.ocp.core.metadb.repo.certificate;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A named set of certificate files (certificate, key, CA) used together, e.g. by a proxy cluster
 * for SSL. Its files are loaded with it.
 */
@Getter
@Setter
@Entity
@Table(name = "certificate_group")
public class CertificateGroupEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "name", nullable = false, unique = true)
    private String name;
    @OneToMany(mappedBy = "group", fetch = FetchType.EAGER)
    private List<CertificateFileEntity> certificateFiles = new ArrayList<>();
}
