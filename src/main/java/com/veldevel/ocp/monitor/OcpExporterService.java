/*
 * Keeps one exporter row per host and service type. register looks the row up and updates it in
 * place, or fills in a new entity, so registering again replaces the URL rather than adding a row.
 * offline deletes the host's rows for one type and offlineByHostId all of the host's rows, both
 * logging how many were removed.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentExporterEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentExporterRepository;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The metrics endpoints of host agents that are collected: registered per host and service
 * type, taken offline again when the service or the host goes.
 */
@Slf4j
@Service
public class OcpExporterService {

    @Autowired
    private HostAgentExporterRepository hostAgentExporterRepository;

    /**
     * Registering a host and type again replaces the URL.
     */
    @Transactional(rollbackFor = Exception.class)
    public void register(Long hostId, HostServiceType serviceType, String url) {
        // When no row matches, a fresh entity is filled in below and saved as a new row.
        HostAgentExporterEntity exporter = hostAgentExporterRepository.findByHostIdAndServiceType(hostId, serviceType)
                .orElseGet(HostAgentExporterEntity::new);
        exporter.setHostId(hostId);
        exporter.setServiceType(serviceType);
        exporter.setUrl(url);
        hostAgentExporterRepository.save(exporter);
        log.info("Registered exporter of host {} for {}: {}", hostId, serviceType, url);
    }

    public void offline(Long hostId, HostServiceType serviceType) {
        // A count of zero is not an error; it is only logged.
        int removed = hostAgentExporterRepository.deleteByHostIdAndServiceType(hostId, serviceType);
        log.info("Took {} exporter(s) of host {} for {} offline", removed, hostId, serviceType);
    }

    public void offlineByHostId(Long hostId) {
        int removed = hostAgentExporterRepository.deleteByHostId(hostId);
        log.info("Took {} exporter(s) of host {} offline", removed, hostId);
    }
}
