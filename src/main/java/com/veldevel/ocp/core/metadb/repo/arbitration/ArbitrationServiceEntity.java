package com.veldevel.ocp.core.metadb.repo.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * An arbitration service process on a host. The host and the group are loaded with the entity;
 * the clusters using it are loaded lazily (ArbitrationServiceRepository.findAllByIdIn fetches
 * them).
 */
@Getter
@Setter
@Entity
@Table(name = "arbitration_service")
public class ArbitrationServiceEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "service_name", nullable = false)
    private String serviceName;
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "host_id", nullable = false)
    private HostEntity host;
    @Column(name = "svr_ip", nullable = false)
    private String svrIp;
    @Column(name = "svr_port", nullable = false)
    private Integer svrPort;
    /**
     * Null when the version has no monitor port.
     */
    @Column(name = "monitor_port")
    private Integer monitorPort;
    @Column(name = "version")
    private String version;
    @Column(name = "install_path")
    private String installPath;
    @Column(name = "run_path")
    private String runPath;
    @Column(name = "run_user")
    private String runUser;
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private ArbitrationServiceStatus status;
    /**
     * Startup parameters of the process by name, stored as a JSON object.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "startup_parameters")
    private Map<String, String> startupParameters;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "arbitration_service_group_id")
    private ArbitrationServiceGroupEntity arbitrationServiceGroup;
    /**
     * Order of use within the group: the lowest value is taken first.
     */
    @Column(name = "priority")
    private Integer priority;
    @OneToMany(mappedBy = "arbitrationService", fetch = FetchType.LAZY)
    private List<ObClusterEntity> clusters;
}
