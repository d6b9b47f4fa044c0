/*
 * Maps one tag on one resource, naming the tag by id and the resource by type and id.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A tag put on a resource.
 */
@Getter
@Setter
@Entity
@Table(name = "tag_resource_mapping")
public class TagResourceMappingEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "tag_id", nullable = false)
    private Long tagId;

    /**
     * Stored as the enum constant's name in at most 32 characters, so renaming a constant breaks
     * existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "resource_type", nullable = false, length = 32)
    private TagResourceType resourceType;

    @Column(name = "resource_id", nullable = false)
    private Long resourceId;
}
