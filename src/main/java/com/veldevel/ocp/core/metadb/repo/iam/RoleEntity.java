/*
 * Maps a role in iam_role, with its permission keys held in a separate collection table and the
 * users holding it reachable through the inverse side of the user-role link.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.HashSet;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A role; its permissions are action group keys.
 */
@Getter
@Setter
@Entity
@Table(name = "iam_role")
public class RoleEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Required but not declared unique, while RoleRepository.findByName expects at most one match.
     */
    @Column(name = "name", nullable = false, length = 64)
    private String name;

    @Column(name = "description", length = 256)
    private String description;

    /**
     * Nullable; RoleRepository lists roles per organization by it.
     */
    @Column(name = "organization_id")
    private Long organizationId;

    /**
     * Loaded eagerly with the role from iam_role_permission, one row per role id and key; as a
     * Set, each key is held once.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "iam_role_permission", joinColumns = @JoinColumn(name = "role_id"))
    @Column(name = "action_group_key", length = 64)
    private Set<String> permissions = new HashSet<>();

    /**
     * Inverse side: UserEntity.roles owns the iam_user_role join table, so changing only this list
     * writes nothing, and it loads lazily by the ManyToMany default.
     */
    @ManyToMany(mappedBy = "roles")
    private List<UserEntity> users = new ArrayList<>();
}
