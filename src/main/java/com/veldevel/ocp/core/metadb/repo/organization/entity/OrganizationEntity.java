/*
 * Maps an organization, with a unique name of up to 128 characters and an optional description.
 */
package com.veldevel.ocp.core.metadb.repo.organization.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "iam_organization")
public class OrganizationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Unique, so OrganizationRepository.findByName finds at most one organization.
     */
    @Column(name = "name", nullable = false, unique = true, length = 128)
    private String name;

    @Column(name = "description")
    private String description;
}
