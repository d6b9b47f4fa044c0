/*
 * Maps the description of one agent parameter, unique per service type and name, with its module,
 * parameter and value types, default, bounds, description key and restart flag.
 * PropertyMetaInfoInitializer fills it from a JSON file at startup, and PropertyMetaInfoRepository
 * reads it by service type or by name.
 */
package com.veldevel.ocp.core.metadb.repo.property;

import com.veldevel.ocp.core.constant.parameter.ModuleName;
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.constant.parameter.ValueType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The description of an agent configuration parameter for hosts or clusters: its default, its
 * range and how its value is checked.
 */
@Data
@Builder
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "config_property_meta_info",
        uniqueConstraints = @UniqueConstraint(columnNames = {"service_type", "name"}))
public class PropertyMetaInfoEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    // Not unique on its own: the same name can appear once for each service type.
    @Column(name = "name", nullable = false)
    private String name;

    // Stored as the enum constant's name, as are the other enum fields.
    @Enumerated(EnumType.STRING)
    @Column(name = "service_type", nullable = false)
    private ServiceType serviceType;

    @Enumerated(EnumType.STRING)
    @Column(name = "module_name")
    private ModuleName moduleName;

    @Enumerated(EnumType.STRING)
    @Column(name = "parameter_type")
    private ParameterType parameterType;

    @Enumerated(EnumType.STRING)
    @Column(name = "value_type", nullable = false)
    private ValueType valueType;

    // Kept as text whatever valueType is; minValue and maxValue are text as well.
    @Column(name = "default_value")
    private String defaultValue;

    @Column(name = "min_value")
    private String minValue;

    @Column(name = "max_value")
    private String maxValue;

    // A key used to look up the description text, not the text itself.
    @Column(name = "description_i18n_key")
    private String descriptionI18nKey;

    // Boxed, so it may be null when a definition leaves it out.
    @Column(name = "need_restart")
    private Boolean needRestart;
}
