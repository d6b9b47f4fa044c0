/*
 * Maps the state of a single item within a pre-check run, found by checkId and itemKey. Its status
 * is free text set through PreCheckStatusRepository.updateStatus, and its failure causes are kept
 * in a single text column.
 */
package com.veldevel.ocp.core.metadb.repo.precheck.entity;

import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.core.util.jpa.PreCheckFailedCauseListConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The state of one item of one pre-check run.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "precheck_status")
public class PreCheckStatusEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * Not unique: each item of a run has its own row carrying the same checkId.
     */
    @Column(name = "check_id", nullable = false)
    private String checkId;
    /**
     * No unique constraint is declared on checkId with itemKey, yet findByCheckIdAndItemKey
     * expects at most one row.
     */
    @Column(name = "item_key", nullable = false)
    private String itemKey;
    @Column(name = "item_name")
    private String itemName;
    @Column(name = "status")
    private String status;
    /**
     * PreCheckFailedCauseListConverter turns the list into one text value on write and back into a
     * list on read.
     */
    @Convert(converter = PreCheckFailedCauseListConverter.class)
    @Column(name = "failed_cause_list", columnDefinition = "text")
    private List<PreCheckFailedCause> failedCauseList;
}
