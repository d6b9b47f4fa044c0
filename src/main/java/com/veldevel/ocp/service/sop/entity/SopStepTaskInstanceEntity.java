/*
 * Maps one row of the sop_step_task_instance table, which links a step execution to a task
 * instance by their ids; Lombok supplies accessors, equals/hashCode, a builder and both
 * constructors.
 */
package com.veldevel.ocp.service.sop.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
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
@Table(name = "sop_step_task_instance")
public class SopStepTaskInstanceEntity {
    /**
     * With IDENTITY the database assigns the id on insert, so a newly built entity has a null id
     * until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "sop_step_execution_id", nullable = false)
    private Long sopStepExecutionId;
    @Column(name = "task_instance_id", nullable = false)
    private Long taskInstanceId;
    /**
     * Left out of INSERT and UPDATE statements, so only the database sets this value.
     */
    @Column(name = "create_time", columnDefinition = "TIMESTAMP", insertable = false, updatable = false)
    private OffsetDateTime createTime;

}
