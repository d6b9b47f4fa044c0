/*
 * Maps one login attempt in iam_login_record: who tried, from which client address and user agent,
 * when, the result and the account-locked flag recorded with it.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import com.veldevel.ocp.core.constant.iam.LoginResult;

import java.time.OffsetDateTime;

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

@Getter
@Setter
@Entity
@Table(name = "iam_login_record")
public class LoginRecordEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Nullable, unlike loginTime; the username is kept as separate text.
     */
    @Column(name = "user_id")
    private Long userId;

    @Column(name = "username", length = 64)
    private String username;

    @Column(name = "client_address", length = 64)
    private String clientAddress;

    @Column(name = "user_agent", length = 512)
    private String userAgent;

    /**
     * Required; LoginRecordRepository purges rows by comparing this value.
     */
    @Column(name = "login_time", nullable = false)
    private OffsetDateTime loginTime;

    /**
     * Stored as the LoginResult constant's name, so renaming a constant breaks reading older rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "login_result", length = 32)
    private LoginResult loginResult;

    @Column(name = "account_locked", nullable = false)
    private boolean accountLocked;
}
