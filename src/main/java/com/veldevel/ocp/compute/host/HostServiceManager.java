package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reserves hosts for services and releases them. A host holding a service is ONLINE: reserving
 * moves an AVAILABLE host to ONLINE, and removing its last service moves an ONLINE host back to
 * AVAILABLE. Other statuses are left as they are.
 */
@Slf4j
@Service
public class HostServiceManager {

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostServiceRepository hostServiceRepository;

    public HostEntity nullSafeGet(Long hostId) {
        return hostRepository.findById(hostId)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                        ErrorCodes.COMMON_NOT_FOUND, HostEntity.class.getSimpleName(), hostId));
    }

    /**
     * The distinct types of the services on the host.
     */
    public List<HostServiceType> listServiceType(Long hostId) {
        return hostServiceRepository.findByHostId(hostId).stream()
                .map(HostServiceEntity::getType)
                .distinct()
                .collect(Collectors.toList());
    }

    public boolean isAnyServiceOnHost(Long hostId) {
        return hostServiceRepository.existsByHostId(hostId);
    }

    /**
     * Records the service on the host. Reserving a service the host already holds (same type and
     * name) updates its version and package.
     */
    @Transactional(rollbackFor = Exception.class)
    public void reserveHost(Long hostId, HostServiceType serviceType, String serviceName, String serviceVersion,
            Long softwarePackageId) {
        reserve(nullSafeGet(hostId), serviceType, serviceName, serviceVersion, softwarePackageId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void reserveHost(Long hostId, HostServiceType serviceType, String serviceName, Long softwarePackageId) {
        reserveHost(hostId, serviceType, serviceName, null, softwarePackageId);
    }

    /**
     * Reserves each host as reserveHost does. Each returned host lists only the service reserved
     * by this call, in the order of hostIds.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<Host> reserveHosts(List<Long> hostIds, HostServiceType serviceType, String serviceName,
            String serviceVersion, Long softwarePackageId) {
        List<Host> hosts = new ArrayList<>();
        for (Long hostId : hostIds) {
            HostEntity host = nullSafeGet(hostId);
            HostServiceEntity service = reserve(host, serviceType, serviceName, serviceVersion, softwarePackageId);
            Host reserved = HostMapper.toHost(host);
            reserved.setServices(Collections.singletonList(HostMapper.toServiceSummary(service)));
            hosts.add(reserved);
        }
        return hosts;
    }

    /**
     * Removes the service (type and name) from the host; nothing happens if the host does not
     * hold it.
     */
    @Transactional(rollbackFor = Exception.class)
    public void unReserveHost(Long hostId, HostServiceType serviceType, String serviceName) {
        remove(nullSafeGet(hostId), serviceType, serviceName);
    }

    /**
     * As unReserveHost; the host is read again by its id.
     */
    @Transactional(rollbackFor = Exception.class)
    public void removeServiceFromHost(HostEntity host, HostServiceType serviceType, String serviceName) {
        unReserveHost(host.getId(), serviceType, serviceName);
    }

    @Transactional(rollbackFor = Exception.class)
    public void removeServiceFromHosts(List<Long> hostIds, HostServiceType serviceType, String serviceName) {
        for (Long hostId : hostIds) {
            unReserveHost(hostId, serviceType, serviceName);
        }
    }

    /**
     * Renames the service on every host that holds it.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateServiceName(HostServiceType serviceType, String serviceName, String newServiceName) {
        int updated = hostServiceRepository.updateNameByTypeAndName(serviceType, serviceName, newServiceName);
        log.info("Renamed {} service {} to {} on {} hosts", serviceType, serviceName, newServiceName, updated);
    }

    private HostServiceEntity reserve(HostEntity host, HostServiceType serviceType, String serviceName,
            String serviceVersion, Long softwarePackageId) {
        List<HostServiceEntity> existing =
                hostServiceRepository.findByHostIdAndTypeAndName(host.getId(), serviceType, serviceName);
        HostServiceEntity service = existing.isEmpty() ? new HostServiceEntity() : existing.get(0);
        service.setHostId(host.getId());
        service.setType(serviceType);
        service.setName(serviceName);
        service.setVersion(serviceVersion);
        service.setSoftwarePackageId(softwarePackageId);
        HostServiceEntity saved = hostServiceRepository.save(service);
        if (existing.isEmpty()) {
            host.getServices().add(saved);
        }
        if (host.getStatus() == HostStatus.AVAILABLE) {
            host.setStatus(HostStatus.ONLINE);
            hostRepository.save(host);
        }
        log.info("Reserved host {} for {} service {}", host.getInnerIpAddress(), serviceType, serviceName);
        return saved;
    }

    private void remove(HostEntity host, HostServiceType serviceType, String serviceName) {
        List<HostServiceEntity> services =
                hostServiceRepository.findByHostIdAndTypeAndName(host.getId(), serviceType, serviceName);
        hostServiceRepository.deleteAll(services);
        host.getServices().removeAll(services);
        if (host.getStatus() == HostStatus.ONLINE && host.getServices().isEmpty()) {
            host.setStatus(HostStatus.AVAILABLE);
            hostRepository.save(host);
        }
        log.info("Removed {} service {} from host {}, removed {} record(s)", serviceType, serviceName,
                host.getInnerIpAddress(), services.size());
    }
}
