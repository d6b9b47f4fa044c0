package com.veldevel.ocp.core.metadb.repo.audit.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A resource an audit event is about; rows belong to their event (column audit_event_id).
 */
@Data
@Entity
@Table(name = "audit_event_resource")
public class AuditEventResourceEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long resourceId;
    private String resourceName;
    private String parentResource;
}
