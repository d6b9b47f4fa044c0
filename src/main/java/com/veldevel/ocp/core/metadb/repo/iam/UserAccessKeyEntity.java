/*
 * Maps an access key row in iam_user_access_key, linked to its user by a plain id column rather
 * than a relation.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An access key of a user; its secret is stored encrypted with the user's password hash.
 */
@Getter
@Setter
@Entity
@Table(name = "iam_user_access_key")
public class UserAccessKeyEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Required; UserAccessKeyRepository looks keys up by it.
     */
    @Column(name = "user_id", nullable = false)
    private Long userId;

    /**
     * Required, up to 64 characters, and not declared unique in this mapping.
     */
    @Column(name = "access_key_id", nullable = false, length = 64)
    private String accessKeyId;

    /**
     * Up to 1024 characters of ciphertext; required.
     */
    @Column(name = "encrypted_secret", nullable = false, length = 1024)
    private String encryptedSecret;

    @Column(name = "enabled", nullable = false)
    private boolean enabled;
}
