/*
 * Records, per server and binding config, whether that server's binding is enabled. configId and
 * serverId hold plain ids rather than JPA relations, so nothing is loaded or cascaded through
 * them.
 */
package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * Whether the process of one server is currently bound as its config says.
 */
@Data
@Entity
@Table(name = "cpu_bind_core_server_state")
public class CpuBindCoreServerStateEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "config_id", nullable = false)
    private Long configId;

    @Column(name = "server_id", nullable = false)
    private Long serverId;

    @Column(name = "server_ip")
    private String serverIp;

    @Column(name = "enabled")
    private Boolean enabled;
}
