/*
 * Converts host rows of the metadb into the host models that HostService returns, as static
 * functions that keep no state. toHost builds a full host and hands each of its services to
 * toServiceSummary, while toOverview copies the lighter overview row.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.model.host.ServiceSummary;

import java.util.stream.Collectors;

/**
 * Entity to model conversions of hosts.
 */
final class HostMapper {

    private HostMapper() {}

    /**
     * Reduces the VPC to its id and each attached service to a summary, and parses the stored IO
     * bench JSON into a list of IoBenchStair; the VPC and services are read through the entity, so
     * HostService calls it inside its read-only transactions.
     */
    static Host toHost(HostEntity entity) {
        return Host.builder()
                .id(entity.getId())
                .name(entity.getName())
                .innerIpAddress(entity.getInnerIpAddress())
                .sshPort(entity.getSshPort())
                .vpcId(entity.getVpc().getId())
                .status(entity.getStatus())
                .kind(entity.getKind())
                .architecture(entity.getArchitecture())
                .services(entity.getServices().stream().map(HostMapper::toServiceSummary)
                        .collect(Collectors.toList()))
                .ioPerformance(com.veldevel.ocp.common.json.JsonUtils.fromJsonList(entity.getIoPerformanceJson(),
                        com.veldevel.ocp.executor.model.ob.IoBenchStair.class))
                .build();
    }

    static ServiceSummary toServiceSummary(HostServiceEntity entity) {
        return ServiceSummary.builder()
                .id(entity.getId())
                .type(entity.getType())
                .name(entity.getName())
                .build();
    }

    static HostOverview toOverview(HostOverviewEntity entity) {
        return HostOverview.builder()
                .id(entity.getId())
                .innerIpAddress(entity.getInnerIpAddress())
                .status(entity.getStatus())
                .hardwareConfig(entity.getHardwareConfig())
                .build();
    }
}
