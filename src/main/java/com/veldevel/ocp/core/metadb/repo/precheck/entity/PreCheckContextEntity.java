/*
 * Maps the saved request of one pre-check run, keyed by its unique checkId, with the scenario,
 * user and object it was for. taskId and taskSuccess are filled in later through
 * PreCheckContextRepository.
 */
package com.veldevel.ocp.core.metadb.repo.precheck.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The request a pre-check run was started with (as JSON), kept for retries, and the task that
 * followed it.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "precheck_context")
public class PreCheckContextEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * Unique, so findByCheckId and the updates keyed on it touch at most one row.
     */
    @Column(name = "check_id", nullable = false, unique = true)
    private String checkId;
    @Column(name = "scenario")
    private String scenario;
    @Column(name = "user_id")
    private Long userId;
    @Column(name = "object_id")
    private Long objectId;
    /**
     * Stored as longtext so that a large JSON request fits.
     */
    @Column(name = "context", columnDefinition = "longtext")
    private String context;
    /**
     * Null until updateTaskId records the task.
     */
    @Column(name = "task_id")
    private Long taskId;
    /**
     * Null until updateTaskSuccessByTaskId sets it, so null means that no outcome has been
     * recorded yet.
     */
    @Column(name = "task_success")
    private Boolean taskSuccess;
}
