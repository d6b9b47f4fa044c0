package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.model.host.HardwareConfig;

import java.util.ArrayList;
import java.util.List;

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
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.type.SqlTypes;

/**
 * A managed machine, identified by VPC, inner IP and SSH port. Its services and agent are read
 * through this entity and written through their own repositories.
 */
@Data
@Entity
@Table(name = "compute_host",
        uniqueConstraints = @UniqueConstraint(columnNames = {"vpc_id", "inner_ip_address", "ssh_port"}))
public class HostEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "inner_ip_address", nullable = false)
    private String innerIpAddress;

    @Column(name = "ssh_port", nullable = false)
    private Integer sshPort;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private HostStatus status;

    @Enumerated(EnumType.STRING)
    @Column(name = "kind")
    private HostKind kind;

    /**
     * As Architecture.toString() gives it, e.g. "x86_64".
     */
    @Column(name = "architecture")
    private String architecture;

    @Column(name = "serial_number")
    private String serialNumber;

    @Column(name = "description")
    private String description;

    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "hardware_config")
    private HardwareConfig hardwareConfig;

    @ManyToOne
    @JoinColumn(name = "vpc_id", nullable = false)
    private VpcEntity vpc;

    @ManyToOne
    @JoinColumn(name = "idc_id")
    private IdcEntity idc;

    @ManyToOne
    @JoinColumn(name = "type_id")
    private HostTypeEntity type;

    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @OneToMany(fetch = FetchType.EAGER)
    @BatchSize(size = 100)
    @JoinColumn(name = "host_id", insertable = false, updatable = false)
    @OrderBy("id")
    private List<HostServiceEntity> services = new ArrayList<>();

    /**
     * The agent row of this host, or null before an agent is installed. Loaded on first access,
     * inside a transaction.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinFormula("(select a.id from compute_host_agent a where a.host_id = id)")
    private HostAgentEntity agent;

    /**
     * The IO benchmark of the host's disks, as a JSON list of stairs.
     */
    @Column(name = "io_performance", columnDefinition = "text")
    private String ioPerformanceJson;
}
