/*
 * Holds the columns shared by user entities; as a mapped superclass it has no table of its own,
 * and its fields map into each subclass's table, here UserEntity's iam_user.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@MappedSuperclass
public class UserBaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Unique and required, so UserRepository.findByUsername finds at most one row.
     */
    @Column(name = "username", nullable = false, unique = true, length = 64)
    private String username;

    @Column(name = "email", length = 128)
    private String email;

    /**
     * Required flag; UserRepository's paged search keeps only enabled users.
     */
    @Column(name = "enabled", nullable = false)
    private boolean enabled;

    /**
     * Required flag; UserRepository's paged search drops hidden users.
     */
    @Column(name = "hidden", nullable = false)
    private boolean hidden;

    @Column(name = "organization_id")
    private Long organizationId;
}
