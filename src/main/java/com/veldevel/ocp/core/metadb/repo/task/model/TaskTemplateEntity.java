/*
 * JPA entity of a task template together with its parameter rows, which are loaded in the same
 * fetch as the template.
 */
package com.veldevel.ocp.core.metadb.repo.task.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Data;

/**
 * A task template that schedules can name, with localized texts as i18n JSON.
 */
@Data
@Entity
@Table(name = "task_template")
public class TaskTemplateEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Unique, which is why TaskTemplateRepository.findByName can return a single Optional.
     */
    @Column(nullable = false, unique = true)
    private String name;
    @Column(columnDefinition = "TEXT")
    private String nameI18n;
    @Column(columnDefinition = "TEXT")
    private String descriptionI18n;
    /**
     * Unidirectional one-to-many joined on the parameter table's template_id column; eager, so the
     * parameters load whenever a template does.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "template_id")
    private List<TaskTemplateParameterEntity> parameters;
}
