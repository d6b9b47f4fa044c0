/*
 * Stores how one API method is audited. The method signature is unique, so each method has at most
 * one meta row, which findByMethodSignature looks up. A new instance starts with the flags false,
 * false and true, and Hibernate fills createTime on insert and updateTime on each update.
 */
package com.veldevel.ocp.core.metadb.repo.audit.entity;

import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * Which API method is audited, as which event, and where its resource identifier comes from.
 */
@Data
@Entity
@Table(name = "audit_event_meta")
public class AuditEventMetaEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Enumerated(EnumType.STRING)
    @Column(length = 64)
    private EventType eventType;
    @Column(unique = true)
    private String methodSignature;
    private String eventName;
    private String title;
    private String titleI18nKey;
    @Enumerated(EnumType.STRING)
    @Column(length = 64)
    private ResourceType resourceType;
    private String resourceIdentifier;
    private Boolean absentResourceId = false;
    private Boolean creationEvent = false;
    /**
     * enable is the field the meta search matches exactly when its enable filter is set.
     */
    private Boolean enable = true;
    @CreationTimestamp
    private OffsetDateTime createTime;
    @UpdateTimestamp
    private OffsetDateTime updateTime;
}
