/*
 * Maps a row of iam_rate_limit_policy. Object, resource and policy type are plain strings bounded
 * by their column lengths, such as 128 characters for object_id. RateLimitPolicyDao filters on the
 * object pair and on the policy type.
 */
package com.veldevel.ocp.core.metadb.dao.ratelimit.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A rate-limit policy: on the object (type and id) for the resource, at most fixedWindowLimit
 * requests per window of fixedWindowLength seconds.
 */
@Getter
@Setter
@ToString
@Entity
@Table(name = "iam_rate_limit_policy")
public class RateLimitPolicyEntity {

    /**
     * Null until the entity is saved; the database assigns it through IDENTITY on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "object_type", nullable = false, length = 32)
    private String objectType;

    @Column(name = "object_id", nullable = false, length = 128)
    private String objectId;

    @Column(name = "resource_type", nullable = false, length = 64)
    private String resourceType;

    @Column(name = "policy_type", nullable = false, length = 32)
    private String policyType;

    /**
     * A primitive int, so a new entity holds 0 until it is set and the column is never written as
     * null.
     */
    @Column(name = "fixed_window_length", nullable = false)
    private int fixedWindowLength;

    @Column(name = "fixed_window_limit", nullable = false)
    private int fixedWindowLimit;
}
