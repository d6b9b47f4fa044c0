/*
 * Maps the description of one stored software package: its name, version, build, architecture,
 * operating system, file name, size, checksums and creation time.
 */
package com.veldevel.ocp.core.metadb.repo.softwarepackage;

import java.time.OffsetDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.CreationTimestamp;

/**
 * A software package (an RPM or a tarball) kept by this server, e.g. "server" 4.2.1.0 build
 * 100000012023 for el7 x86_64. Its bytes are in SoftwarePackageContentEntity.
 */
@Data
@Entity
@Table(name = "software_package")
public class SoftwarePackageEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * Matched as exact text by findByNameAndVersionAndArchitecture.
     */
    @Column(name = "version", nullable = false)
    private String version;

    @Column(name = "build_number")
    private String buildNumber;

    @Column(name = "architecture")
    private String architecture;

    @Column(name = "operating_system")
    private String operatingSystem;

    /**
     * Unique, so findByFileName returns at most one package and existsByFileName can detect a
     * second upload of the same file.
     */
    @Column(name = "file_name", nullable = false, unique = true)
    private String fileName;

    @Column(name = "size")
    private Long size;

    @Column(name = "sha1")
    private String sha1;

    @Column(name = "sha256")
    private String sha256;

    /**
     * Filled by Hibernate when the row is inserted.
     */
    @CreationTimestamp
    @Column(name = "create_time")
    private OffsetDateTime createTime;
}
