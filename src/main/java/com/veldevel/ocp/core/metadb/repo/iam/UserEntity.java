/*
 * Maps a user in iam_user, adding to UserBaseEntity's columns the password, account state flags,
 * profile text, lock and password-change times, and roles. Roles load eagerly through
 * iam_user_role, and since RoleEntity's permissions are eager too, loading a user brings its
 * permission keys. isAccountProtected checks the username against a fixed set of two names.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "iam_user")
public class UserEntity extends UserBaseEntity {

    /**
     * Accounts that can be neither locked, disabled nor expired.
     */
    private static final Set<String> PROTECTED_USERNAMES = Set.of("admin", "system");

    @Column(name = "password", nullable = false)
    private String password;

    @Column(name = "account_expired", nullable = false)
    private boolean accountExpired;

    /**
     * Lock state; lockExpiredTime and lastUnlockTime are the nullable times kept beside it.
     */
    @Column(name = "account_locked", nullable = false)
    private boolean accountLocked;

    @Column(name = "credentials_expired", nullable = false)
    private boolean credentialsExpired;

    @Column(name = "need_change_password", nullable = false)
    private boolean needChangePassword;

    @Column(name = "mobile", length = 32)
    private String mobile;

    @Column(name = "department", length = 128)
    private String department;

    @Column(name = "organization", length = 128)
    private String organization;

    @Column(name = "description", length = 256)
    private String description;

    @Column(name = "origin", length = 32)
    private String origin;

    @Column(name = "last_password_change_time")
    private OffsetDateTime lastPasswordChangeTime;

    @Column(name = "lock_expired_time")
    private OffsetDateTime lockExpiredTime;

    @Column(name = "last_unlock_time")
    private OffsetDateTime lastUnlockTime;

    /**
     * Owning side of the user-role link, so changes here are what get written to iam_user_role;
     * RoleEntity.users only mirrors it.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "iam_user_role", joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Collection<RoleEntity> roles = new ArrayList<>();

    /**
     * The username must be set first: Set.of sets throw NullPointerException on a null lookup.
     */
    public boolean isAccountProtected() {
        // Exact, case-sensitive match, so "Admin" is not protected while "admin" is.
        return PROTECTED_USERNAMES.contains(getUsername());
    }
}
