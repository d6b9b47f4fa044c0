/*
 * Builds a user view for callers from a UserEntity, copying profile, account state flags and
 * password-change time. Each role is wrapped as an AuthenticatedRole.
 */
package com.veldevel.ocp.service.iam.user.model;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.security.model.AuthenticatedRole;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user as shown to callers; never carries the password.
 */
@Data
@NoArgsConstructor
public class User {

    private Long id;
    private String username;
    private String email;
    private String mobile;
    private String department;
    private String organization;
    private Long organizationId;
    private String description;
    private boolean enabled;
    private boolean accountLocked;
    private boolean credentialsExpired;
    private boolean needChangePassword;
    private boolean hidden;
    private OffsetDateTime lastPasswordChangeTime;
    private List<AuthenticatedRole> roles;

    /**
     * Copies field by field, so a new entity field appears here only once it is added.
     */
    public User(UserEntity entity) {
        this.id = entity.getId();
        this.username = entity.getUsername();
        this.email = entity.getEmail();
        this.mobile = entity.getMobile();
        this.department = entity.getDepartment();
        this.organization = entity.getOrganization();
        this.organizationId = entity.getOrganizationId();
        this.description = entity.getDescription();
        // The four account flags below are copied as they stand, with no check made here of how
        // they relate to each other.
        this.enabled = entity.isEnabled();
        this.accountLocked = entity.isAccountLocked();
        this.credentialsExpired = entity.isCredentialsExpired();
        this.needChangePassword = entity.isNeedChangePassword();
        this.hidden = entity.isHidden();
        this.lastPasswordChangeTime = entity.getLastPasswordChangeTime();
        // When the entity has no role collection, roles stays null rather than an empty list, so
        // callers must handle null.
        if (entity.getRoles() != null) {
            this.roles = entity.getRoles().stream().map(AuthenticatedRole::new).collect(Collectors.toList());
        }
    }
}
