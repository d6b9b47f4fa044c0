/*
 * Maps the bytes of one software package, keyed by the package id.
 */
package com.veldevel.ocp.core.metadb.repo.softwarepackage;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.ToString;

/**
 * The bytes of a software package, keyed by the package id.
 */
@Data
@Entity
@Table(name = "software_package_content")
public class SoftwarePackageContentEntity {

    /**
     * Not generated: the caller sets it to the id of the owning SoftwarePackageEntity before
     * saving.
     */
    @Id
    @Column(name = "package_id")
    private Long packageId;

    /**
     * Excluded from toString so that logging the entity does not print the bytes.
     */
    @ToString.Exclude
    @Lob
    @Column(name = "content", nullable = false, columnDefinition = "longblob")
    private byte[] content;
}
