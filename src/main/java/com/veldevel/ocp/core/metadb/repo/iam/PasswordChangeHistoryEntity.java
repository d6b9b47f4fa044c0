/*
 * Maps password history rows in iam_password_change_history, tied to the user by username text
 * rather than by user id.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.time.OffsetDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A password a user had before a change (its hash), with the time of the change.
 */
@Getter
@Setter
@Entity
@Table(name = "iam_password_change_history")
public class PasswordChangeHistoryEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Plain username text, not a relation, so these rows keep the name they were written with
     * whatever happens to the user row.
     */
    @Column(name = "username", nullable = false, length = 64)
    private String username;

    @Column(name = "password", nullable = false)
    private String password;

    /**
     * Required; PasswordChangeHistoryRepository sorts a user's rows by it, newest first.
     */
    @Column(name = "change_time", nullable = false)
    private OffsetDateTime changeTime;
}
