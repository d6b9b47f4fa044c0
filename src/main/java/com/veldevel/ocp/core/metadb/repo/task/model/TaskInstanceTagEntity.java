/*
 * JPA entity of task_instance_tag rows: the shared tag columns plus the tagged task's id and name,
 * database and table names, and a read-only start time that Hibernate computes with a subquery.
 */
package com.veldevel.ocp.core.metadb.repo.task.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.Formula;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Entity
@Table(name = "task_instance_tag")
public class TaskInstanceTagEntity extends BaseTagEntity {
    @Column(nullable = false)
    private Long taskId;
    private String taskName;
    private String databaseName;
    private String tableName;
    /**
     * The tagged task's start time, read from its row.
     */
    @Formula("(select t.start_time from task_instance t where t.id = task_id)")
    private OffsetDateTime startTime;
}
