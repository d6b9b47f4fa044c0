/*
 * Persists one audit event in audit_event, copying the event type, name, resource type and method
 * signature next to the request, operator and timing details, and owning the audit_event_resource
 * rows that name the resources touched. Saving or deleting an event carries its resource rows with
 * it, and those rows load together with the event.
 */
package com.veldevel.ocp.core.metadb.repo.audit.entity;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ExecutionType;
import com.veldevel.ocp.core.constant.audit.ResourceType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One audited operation: who did what to which resources, and how it ended.
 */
@Data
@Entity
@Table(name = "audit_event")
public class AuditEventEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Enum columns store the constant name, so renaming a constant breaks the match with rows
     * already stored, and a name longer than 64 characters does not fit.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 64)
    private EventType eventType;
    private String methodSignature;
    private String eventName;
    @Enumerated(EnumType.STRING)
    @Column(length = 64)
    private ResourceType resourceType;
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private ExecutionType executionType;
    @Column(length = 1024)
    private String requestUrl;
    @Column(columnDefinition = "TEXT")
    private String eventInfo;
    private Long operatorId;
    private String operatorName;
    private String operatorRole;
    private String aliUid;
    private String clientIp;
    private String serverIp;
    /**
     * startTime is the value the history search filters its time range on; endTime is not filtered
     * by it.
     */
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private Long taskId;
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private EventStatus status;
    @Column(columnDefinition = "TEXT")
    private String failedReason;
    /**
     * The join column lives on the resource table, and with orphan removal dropping an entry from
     * this list deletes its row; Hibernate expects this same list instance to be modified rather
     * than replaced through the setter.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "audit_event_id")
    private List<AuditEventResourceEntity> resources = new ArrayList<>();
}
