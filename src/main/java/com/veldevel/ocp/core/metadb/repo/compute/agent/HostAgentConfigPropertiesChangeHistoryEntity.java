/*
 * Persists one row per parameter change of a host or cluster, with its previous and current
 * values, so a parameter can have many rows, unlike its single current-value row. The history
 * repository pages these rows by service and filters them by time, name, operator and parameter
 * type.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.parameter.ModuleName;
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.ServiceType;

import java.time.OffsetDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.UpdateTimestamp;

/**
 * One change of an agent parameter of a host or cluster: the value before and after, and who
 * made it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "compute_host_agent_config_properties_change_history")
public class HostAgentConfigPropertiesChangeHistoryEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "service_id", nullable = false)
    private Long serviceId;

    @Enumerated(EnumType.STRING)
    @Column(name = "service_type", nullable = false)
    private ServiceType serviceType;

    @Enumerated(EnumType.STRING)
    @Column(name = "module_name")
    private ModuleName moduleName;

    @Enumerated(EnumType.STRING)
    @Column(name = "parameter_type")
    private ParameterType parameterType;

    @Column(name = "previous_value")
    private String previousValue;

    @Column(name = "current_value")
    private String currentValue;

    /**
     * operator is a free-text name that the history search matches exactly.
     */
    @Column(name = "operator")
    private String operator;

    @Column(name = "need_restart")
    private Boolean needRestart;

    /**
     * Hibernate sets updateTime on insert and again on every update, so the time filter of the
     * history search sees the row's last write, which is not necessarily when the change was first
     * recorded.
     */
    @UpdateTimestamp
    @Column(name = "update_time")
    private OffsetDateTime updateTime;
}
