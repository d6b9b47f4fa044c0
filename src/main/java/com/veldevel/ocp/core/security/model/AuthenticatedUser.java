/*
 * Builds the principal that Spring Security keeps for a login from a user entity and its roles.
 * From those roles it derives the user's flat permission list and its granted authorities.
 * Authorities are recomputed from the roles on each call rather than stored. The two-argument
 * constructor lets the active organization differ from the one on the entity.
 */
package com.veldevel.ocp.core.security.model;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import lombok.Getter;
import lombok.Setter;

/**
 * The logged-in user as kept in the security context. Its authorities are the action group keys
 * of its roles' permissions.
 */
@Getter
@Setter
public class AuthenticatedUser implements UserDetails {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String username;
    private String password;
    private Long organizationId;
    private boolean enabled;
    private boolean accountLocked;
    private boolean accountExpired;
    private boolean credentialsExpired;
    /**
     * Empty rather than null when the entity has no roles, so getRolePermissions can stream it
     * directly.
     */
    private List<AuthenticatedRole> roles = new ArrayList<>();
    private String apsaraRole;
    private String aliUid;
    private Map<String, Object> extraProperties = new HashMap<>();

    public AuthenticatedUser(UserEntity entity) {
        this(entity, entity.getOrganizationId());
    }

    /**
     * Takes the organization separately, so the user can act in an organization other than the one
     * on the entity. The one-argument form passes the entity's own organization.
     */
    public AuthenticatedUser(UserEntity entity, Long organizationId) {
        this.id = entity.getId();
        this.username = entity.getUsername();
        this.password = entity.getPassword();
        this.organizationId = organizationId;
        this.enabled = entity.isEnabled();
        this.accountLocked = entity.isAccountLocked();
        this.accountExpired = entity.isAccountExpired();
        this.credentialsExpired = entity.isCredentialsExpired();
        if (entity.getRoles() != null) {
            this.roles = entity.getRoles().stream().map(AuthenticatedRole::new).collect(Collectors.toList());
        }
    }

    /**
     * Concatenates the permissions of all roles in role order, without deduplicating, so a key
     * held by two roles appears twice.
     */
    public List<RolePermission> getRolePermissions() {
        return roles.stream().flatMap(role -> role.getPermissions().stream()).collect(Collectors.toList());
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Removes duplicate action group keys, so a key shared by two roles yields one authority.
        // SecurityUtils.hasAction matches these authorities against ADMIN and ADMIN_VIEWER.
        return getRolePermissions().stream().map(RolePermission::getActionGroupKey).distinct()
                .map(SimpleGrantedAuthority::new).collect(Collectors.toList());
    }

    @Override
    public boolean isAccountNonExpired() {
        return !accountExpired;
    }

    @Override
    public boolean isAccountNonLocked() {
        return !accountLocked;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return !credentialsExpired;
    }
}
