/*
 * Maps one row of the sop_task table: a named task of one SopType with its target parameters and
 * step configuration held as TEXT, the creator, and timestamps that the database manages. It also
 * carries a lazily loaded, read-only link to a SopExecutionEntity.
 */
package com.veldevel.ocp.service.sop.entity;

import com.veldevel.ocp.service.sop.enums.SopType;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "sop_task")
public class SopTaskEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "name", nullable = false)
    private String name;
    /**
     * Stored as the constant's name, so renaming a SopType constant stops rows holding the old
     * name from mapping.
     */
    @Column(name = "sop_type", nullable = false)
    @Enumerated(EnumType.STRING)
    private SopType sopType;
    @Column(name = "target_param", nullable = false, columnDefinition = "TEXT")
    private String targetParam;
    @Column(name = "step_config", nullable = false, columnDefinition = "TEXT")
    private String stepConfig;
    @Column(name = "comments")
    private String comments;
    @Column(name = "creator", nullable = false)
    private String creator;
    /**
     * Neither timestamp is written by INSERT or UPDATE, so only the database fills them.
     */
    @Column(name = "create_time", columnDefinition = "TIMESTAMP", insertable = false, updatable = false)
    private OffsetDateTime createTime;
    @Column(name = "update_time", columnDefinition = "TIMESTAMP", insertable = false, updatable = false)
    private OffsetDateTime updateTime;
    /**
     * Joins this task's own id column to the execution's sop_task_id. Because the join column is
     * neither insertable nor updatable, setting this field never changes the id. NO_CONSTRAINT
     * stops schema generation from creating a foreign key.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "id", referencedColumnName = "sop_task_id", insertable = false, updatable = false,
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private SopExecutionEntity execution;

}
