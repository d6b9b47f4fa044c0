/*
 * JPA entity of subtask_instance_tag rows: the shared tag columns plus the tagged subtask's id.
 */
package com.veldevel.ocp.core.metadb.repo.task.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality and toString take in the inherited tag fields as well.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Entity
@Table(name = "subtask_instance_tag")
public class SubtaskInstanceTagEntity extends BaseTagEntity {
    @Column(nullable = false)
    private Long subtaskId;
}
