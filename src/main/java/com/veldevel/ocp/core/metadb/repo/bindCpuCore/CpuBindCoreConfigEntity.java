package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * The CPU cores the processes of a cluster are bound to: per zone for an OB cluster, one row
 * without zone for an OBProxy cluster. targetType is a BindCoreTargetType name.
 */
@Data
@Entity
@Table(name = "cpu_bind_core_config")
public class CpuBindCoreConfigEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;

    @Column(name = "target_type", nullable = false)
    private String targetType;

    @Column(name = "zone_name")
    private String zoneName;

    /**
     * E.g. "0-15,32-47".
     */
    @Column(name = "cpu_core_bind_range")
    private String cpuCoreBindRange;
}
