/*
 * Central service for a host's agent. It reads the installed agent record from the metadb and
 * builds the HostAgent model from it together with its process records, writes status and
 * timestamps, and checks that no operation is under way before reinstall, restart and stop. Other
 * work is passed on: module start and stop go to the process service, config writes to the config
 * manager, alarm reads to the alarm manager, and exporter registration to the exporter service.
 * The exporter's metrics URL is built here from the host's inner IP and the agent's monitor port.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.compute.agent.model.HostAgentProcess;
import com.veldevel.ocp.compute.agent.param.CreateHostAgentRequest;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentProcessRepository;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.monitor.OcpExporterService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The agent of each host: its record and status, its modules, its config and the metrics
 * endpoints (exporters) registered for the services on the host.
 */
@Slf4j
@Service
public class HostAgentService {

    @Autowired
    private HostAgentRepository hostAgentRepository;

    @Autowired
    private HostAgentProcessRepository hostAgentProcessRepository;

    @Autowired
    private HostAgentProcessService hostAgentProcessService;

    @Autowired
    private HostAgentConfigManager hostAgentConfigManager;

    @Autowired
    private HostAgentAlarmManager hostAgentAlarmManager;

    @Autowired
    private HostServiceManager hostServiceManager;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Autowired
    private OcpExporterService ocpExporterService;

    /**
     * Only an installed agent record counts; each record found is filled in with its processes,
     * which takes a second query.
     */
    public Optional<HostAgent> findHostAgentByHostId(Long hostId) {
        return hostAgentRepository.findInstalledAgentByHostId(hostId).map(this::toHostAgent);
    }

    /**
     * Null when the host has no agent.
     */
    public HostAgent getHostAgentByHostId(Long hostId) {
        return findHostAgentByHostId(hostId).orElse(null);
    }

    /**
     * Records the agent just installed on the host, replacing an earlier record.
     */
    @Transactional(rollbackFor = Exception.class)
    public HostAgent saveHostAgent(long hostId, CreateHostAgentRequest request) {
        // An existing record is reused, so the save updates that record; otherwise a new entity is
        // created and saved.
        HostAgentEntity entity = hostAgentRepository.findInstalledAgentByHostId(hostId).orElseGet(HostAgentEntity::new);
        entity.setHostId(hostId);
        entity.setVersion(request.getVersion());
        entity.setSoftwarePackageId(request.getSoftwarePackageId());
        entity.setInstallHome(request.getInstallHome());
        entity.setLogHome(request.getLogHome());
        entity.setManagerPort(request.getMgragentPort());
        entity.setMonitorPort(request.getMonagentPort());
        // The initial status is taken from the request rather than fixed here.
        entity.setStatus(request.getInitialStatus());
        HostAgentEntity saved = hostAgentRepository.save(entity);
        log.info("Saved agent of host {}: version {}, status {}", hostId, saved.getVersion(), saved.getStatus());
        return toHostAgent(saved);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteHostAgentAndProcesses(long hostId) {
        // Processes are deleted before the agent record, and both deletes run in one transaction,
        // so if the second fails neither delete is kept.
        hostAgentProcessRepository.deleteByHostId(hostId);
        hostAgentRepository.deleteByHostId(hostId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long hostId, HostAgentStatus status) {
        // Throws NotFoundException when there is no installed agent; the old status is read before
        // it is overwritten so the log shows the change.
        HostAgentEntity entity = nullSafeGet(hostId);
        log.info("Agent of host {}: status {} -> {}", hostId, entity.getStatus(), status);
        entity.setStatus(status);
        hostAgentRepository.save(entity);
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateLastInstallTime(long hostId, OffsetDateTime time) {
        HostAgentEntity entity = nullSafeGet(hostId);
        entity.setLastInstallTime(time);
        hostAgentRepository.save(entity);
    }

    /**
     * Whether the agent is AVAILABLE and answers; an answer updates its last available time.
     */
    public boolean checkAgentAlive(long hostId) {
        Optional<HostAgentEntity> agent = hostAgentRepository.findInstalledAgentByHostId(hostId);
        // With no agent, or with a status that is not available, this returns false without
        // contacting the host.
        if (!agent.isPresent() || !agent.get().getStatus().isAvailable()) {
            return false;
        }
        try {
            // Any runtime failure of the remote call counts as not alive; the host's reported
            // time, not the local clock, becomes the last available time.
            OffsetDateTime hostTime = remoteExecutorFactory.createAgentExecutor(hostId).getHostTime();
            agent.get().setLastAvailableTime(hostTime);
            hostAgentRepository.save(agent.get());
            return true;
        } catch (RuntimeException e) {
            log.warn("Agent of host {} does not answer: {}", hostId, e.getMessage());
            return false;
        }
    }

    /**
     * Fails with COMPUTE_HOST_STATUS_NOT_VALID while a stop, restart or reinstall of the agent is
     * under way; otherwise marks an existing agent REINSTALLING.
     */
    @Transactional(rollbackFor = Exception.class)
    public void checkAndUpdateStatusForReinstallHostAgent(long hostId) {
        Optional<HostAgentEntity> agent = hostAgentRepository.findInstalledAgentByHostId(hostId);
        // With no agent record nothing is checked or changed, so a host without an agent passes
        // silently.
        if (agent.isPresent()) {
            // This throws before the status is set, so an agent already in an operation keeps its
            // current status.
            requireNotInOperation(hostId, agent.get());
            agent.get().setStatus(HostAgentStatus.REINSTALLING);
            hostAgentRepository.save(agent.get());
        }
    }

    /**
     * Unlike the reinstall check, the restart and stop checks require an agent record, and they
     * change no status.
     */
    public void checkStatusForRestartHostAgent(long hostId) {
        requireNotInOperation(hostId, nullSafeGet(hostId));
    }

    public void checkStatusForStopHostAgent(long hostId) {
        requireNotInOperation(hostId, nullSafeGet(hostId));
    }

    /**
     * Starts the agent's processes that run while a service of the mode is on the host.
     */
    public void activeAgentModule(long hostId, HostAgentProcessStartMode startMode) {
        // Only processes recorded with this start mode are started; the others keep their state.
        hostAgentProcessService.startAgentProcesses(hostId, startMode);
    }

    public void inactiveAgentModule(long hostId, HostAgentProcessStartMode startMode) {
        hostAgentProcessService.stopAgentProcesses(hostId, startMode);
    }

    /**
     * Writes the items into the agent's config.
     */
    public void refreshHostAgentConfig(Long hostId, List<ConfigItem> items) {
        // Writes through a new executor and logs the keys. The items are not stored, so a later
        // refresh from the stored values does not include them.
        hostAgentConfigManager.configAgent(hostId, items);
    }

    /**
     * Writes the stored config of the host into its agent again, with its alarm filters.
     */
    public void refreshHostAgentAlarmFiltersConfig(long hostId) {
        // Rewrites every value stored for the host, not just alarm filters; nothing here picks out
        // filter keys.
        hostAgentConfigManager.refreshAgentConfig(hostId);
    }

    public List<String> getHostAgentAlarmsByHost(Long hostId) {
        return hostAgentAlarmManager.fetchAlarms(hostId);
    }

    /**
     * Registers the agent's metrics endpoint of the service type,
     * http://ip:monitorPort/metrics/type.
     */
    public void registerExporter(Long hostId, HostServiceType serviceType) {
        HostEntity host = hostServiceManager.nullSafeGet(hostId);
        // The host is read first, so a missing host fails before the agent lookup; a missing agent
        // then throws NotFoundException.
        String monitorPort = hostAgentRepository.findInstalledAgentByHostId(hostId)
                .map(HostAgentEntity::getMonitorPort)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND,
                        HostAgentEntity.class.getSimpleName(), hostId));
        ocpExporterService.register(hostId, serviceType, String.format("http://%s:%s/metrics/%s",
                host.getInnerIpAddress(), monitorPort, serviceType.name().toLowerCase()));
    }

    public void offlineExporter(Long hostId, HostServiceType serviceType) {
        ocpExporterService.offline(hostId, serviceType);
    }

    /**
     * Registers an exporter for each type of service on the host.
     */
    public void registerAllExporters(Long hostId) {
        // Each type goes through registerExporter in turn, repeating the host and agent lookups;
        // the first failure stops the remaining registrations.
        hostServiceManager.listServiceType(hostId).forEach(type -> registerExporter(hostId, type));
    }

    public void offlineAllExporters(Long hostId) {
        // Takes the host's exporters offline with one call by host id instead of one call per
        // type.
        ocpExporterService.offlineByHostId(hostId);
    }

    private void requireNotInOperation(long hostId, HostAgentEntity agent) {
        // Passes when the status is not in an operation. Otherwise it throws with the host's inner
        // IP as the message argument, which takes one more host lookup.
        ExceptionUtils.illegalArgs(!agent.getStatus().isInOperation(), ErrorCodes.COMPUTE_HOST_STATUS_NOT_VALID,
                hostServiceManager.nullSafeGet(hostId).getInnerIpAddress());
    }

    /**
     * Throws NotFoundException naming HostAgentEntity and the host id when the host has no
     * installed agent.
     */
    private HostAgentEntity nullSafeGet(long hostId) {
        return hostAgentRepository.findInstalledAgentByHostId(hostId)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND,
                        HostAgentEntity.class.getSimpleName(), hostId));
    }

    private HostAgent toHostAgent(HostAgentEntity entity) {
        // Processes are read by the entity's host id, in id order.
        List<HostAgentProcess> processes = hostAgentProcessRepository.findByHostIdOrderById(entity.getHostId())
                .stream()
                .map(HostAgentService::toProcess)
                .collect(Collectors.toList());
        return HostAgent.builder()
                .id(entity.getId())
                .hostId(entity.getHostId())
                .version(entity.getVersion())
                .softwarePackageId(entity.getSoftwarePackageId())
                .installHome(entity.getInstallHome())
                .logHome(entity.getLogHome())
                .managerPort(entity.getManagerPort())
                .monitorPort(entity.getMonitorPort())
                .status(entity.getStatus())
                .lastAvailableTime(entity.getLastAvailableTime())
                .lastInstallTime(entity.getLastInstallTime())
                .processes(processes)
                .build();
    }

    /**
     * Static, so it maps a process record without using any repository; the fields are copied one
     * to one.
     */
    static HostAgentProcess toProcess(HostAgentProcessEntity entity) {
        return HostAgentProcess.builder()
                .id(entity.getId())
                .hostId(entity.getHostId())
                .name(entity.getName())
                .startCommand(entity.getStartCommand())
                .startMode(entity.getStartMode())
                .ports(entity.getPorts())
                .running(entity.getRunning())
                .build();
    }
}
