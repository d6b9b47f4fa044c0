/*
 * JPA mapped superclass holding the tag columns that the task and subtask tag tables share; each
 * subclass adds its owner's id and gets its own table containing these columns.
 */
package com.veldevel.ocp.core.metadb.repo.task.model;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.CreationTimestamp;

/**
 * The objects a task or subtask works on, with the names they had when it was tagged.
 * {@code deleted} is set once an object is found gone.
 */
@Data
@MappedSuperclass
public abstract class BaseTagEntity {
    /**
     * Identity column: the database assigns the id on insert, so it is null until the entity is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String clusterName;
    private Long clusterId;
    private Long obClusterId;
    private String zoneName;
    private String tenantName;
    private Long tenantId;
    private Long obTenantId;
    private Long serverId;
    private Long arbitrationServiceId;
    private Integer arbitrationServicePort;
    private Long arbitrationServiceGroupId;
    private String arbitrationServiceGroupName;
    private String obproxyClusterName;
    private Long obproxyClusterId;
    private Long obproxyServerId;
    private Long hostId;
    private String svrIp;
    /**
     * Boxed Boolean, so rows where the flag was never set read back as null rather than false.
     */
    private Boolean deleted;
    private String binlogClusterName;
    private Long binlogClusterId;
    private Long binlogServerId;
    private Long tenantBinlogServiceId;
    private String binlogInstanceName;
    private String logserviceClusterName;
    private Long logserviceClusterId;
    private String logserviceZoneName;
    private Long logserviceServerId;
    /**
     * Hibernate fills this with the current time when the entity is first persisted.
     */
    @CreationTimestamp
    private OffsetDateTime createTime;
}
