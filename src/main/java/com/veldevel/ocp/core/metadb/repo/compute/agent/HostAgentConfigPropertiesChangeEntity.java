/*
 * Holds the stored current value of one agent parameter for one host or cluster, the row the
 * repository reads and deletes per service. The unique constraint on service type, service id and
 * name allows one row per parameter of a service, so changing a value updates that row instead of
 * adding one, while each change is kept as its own row in the change history entity.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.parameter.ModuleName;
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.ServiceType;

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
 * The current value of an agent parameter that differs from its default, for one host or one
 * cluster (serviceType says which; serviceId is the host or cluster id).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "compute_host_agent_config_properties_change",
        uniqueConstraints = @UniqueConstraint(columnNames = {"service_type", "service_id", "name"}))
public class HostAgentConfigPropertiesChangeEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "service_id", nullable = false)
    private Long serviceId;

    // Stored by constant name, as are the module and parameter type, so renaming a constant breaks
    // the match with existing rows.
    @Enumerated(EnumType.STRING)
    @Column(name = "service_type", nullable = false)
    private ServiceType serviceType;

    @Enumerated(EnumType.STRING)
    @Column(name = "module_name")
    private ModuleName moduleName;

    @Enumerated(EnumType.STRING)
    @Column(name = "parameter_type")
    private ParameterType parameterType;

    @Column(name = "current_value")
    private String currentValue;

    @Column(name = "need_restart")
    private Boolean needRestart;
}
