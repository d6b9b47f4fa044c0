/*
 * JPA entity of one parameter row of a task template, linked to the template only through the
 * template_id column its owner maps.
 */
package com.veldevel.ocp.core.metadb.repo.task.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A parameter of a task template; type names its input component, valueRangeI18n its allowed
 * values.
 */
@Data
@Entity
@Table(name = "task_template_parameter")
public class TaskTemplateParameterEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(nullable = false)
    private String name;
    @Column(columnDefinition = "TEXT")
    private String nameI18n;
    @Column(columnDefinition = "TEXT")
    private String descriptionI18n;
    @Column(columnDefinition = "TEXT")
    private String unitI18n;
    /**
     * Free text rather than an enum, so any component name is stored exactly as given.
     */
    private String type;
    @Column(columnDefinition = "TEXT")
    private String valueRangeI18n;
    private Boolean required;
    /**
     * Kept as text whatever the parameter type, so callers must convert it themselves.
     */
    private String defaultValue;
}
