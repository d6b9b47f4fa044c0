package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The JVM environment set up on the hosts of a cluster, one row per cluster.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_jvm_env_config")
public class ObJvmEnvConfigEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "cluster_id", nullable = false, unique = true)
    private Long clusterId;
    @Column(name = "java_home_path")
    private String javaHomePath;
    @Column(name = "max_jvm_memory_gib")
    private Integer maxJvmMemoryGib;
    /**
     * Services that use the JVM, stored as a JSON array.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "jvm_env_services")
    private List<JvmEnvServiceType> jvmEnvServices;
}
