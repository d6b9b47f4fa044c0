package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.compute.HostMonitorTargetType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * An exporter the host agent collects for one service on the host. The exporter name is a
 * HostMonitorTargetType name; the info is what the exporter needs, e.g. its port.
 */
@Data
@Entity
@Table(name = "compute_host_agent_monitor_target")
public class HostAgentMonitorTargetEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "host_id", nullable = false)
    private Long hostId;

    @Column(name = "host_service_id", nullable = false)
    private Long hostServiceId;

    @Column(name = "exporter_name", nullable = false)
    private String exporterName;

    @Column(name = "exporter_info")
    private String exporterInfo;

    /**
     * Exporter info by target type; a later row of the same type wins.
     */
    public static Map<HostMonitorTargetType, String> from(List<HostAgentMonitorTargetEntity> entities) {
        Map<HostMonitorTargetType, String> result = new HashMap<>();
        for (HostAgentMonitorTargetEntity entity : entities) {
            result.put(HostMonitorTargetType.valueOf(entity.getExporterName()), entity.getExporterInfo());
        }
        return result;
    }
}
