package com.veldevel.ocp.core.metadb.repo.parameter;

import com.veldevel.ocp.core.constant.ob.cluster.ObParameterType;
import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * What is known of a database parameter: its scope and data type, from a server version on
 * (minVersion; null for all versions).
 */
@Data
@Entity
@Table(name = "ob_parameter_info")
public class ObParameterInfoEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "name", nullable = false)
    private String name;
    @Enumerated(EnumType.STRING)
    @Column(name = "scope", nullable = false)
    private ObParameterScope scope;
    @Enumerated(EnumType.STRING)
    @Column(name = "data_type")
    private ObParameterType type;
    @Column(name = "min_version")
    private String minVersion;
}
