package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Where the metrics of a host are read from: the metrics endpoint of its agent, cached per host
 * until the agent is installed again.
 */
@Service
public class MetricService {

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostAgentRepository hostAgentRepository;

    private final Map<Long, String> connectPropertiesCache = new ConcurrentHashMap<>();

    /**
     * "ip:monitorPort" of the host's installed agent; empty while the host has none.
     */
    public Optional<String> getMetricsAddress(Long hostId) {
        String cached = connectPropertiesCache.get(hostId);
        if (cached != null) {
            return Optional.of(cached);
        }
        Optional<String> address = hostRepository.findById(hostId)
                .map(HostEntity::getInnerIpAddress)
                .flatMap(ip -> hostAgentRepository.findInstalledAgentByHostId(hostId)
                        .map(HostAgentEntity::getMonitorPort)
                        .map(port -> ip + ":" + port));
        address.ifPresent(a -> connectPropertiesCache.put(hostId, a));
        return address;
    }

    public void invalidConnectPropertiesCache(Long hostId) {
        connectPropertiesCache.remove(hostId);
    }
}
