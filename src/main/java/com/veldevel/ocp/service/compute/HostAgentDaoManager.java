/*
 * Reads and updates the agent record tied to a host, using the host and host-agent repositories.
 * Reads go through the repository's installed-agent lookup: findHostAgentByHostId returns it as an
 * Optional and logs a warning when it is empty, while getHostAgentByHostId turns that empty result
 * into a not-found error. updateStatus loads the installed agent the same way and saves a new
 * status. updateLastAvailableTimeWithStatus instead reaches the agent through the host entity, so
 * it fails first when the host row is missing and then when the host has no agent.
 */
package com.veldevel.ocp.service.compute;

import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class HostAgentDaoManager {

    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostAgentRepository hostAgentRepository;

    @Transactional
    public HostAgentEntity getHostAgentByHostId(long hostId) {
        log.info("Getting OCP agent: hostId={}", hostId);
        Optional<HostAgentEntity> hostAgent = findHostAgentByHostId(hostId);
        // The get() below relies on this check stopping the call when no installed agent was
        // found, so the two lines must stay in this order.
        ExceptionUtils.notFound(hostAgent.isPresent(), "OCP Agent", "hostId=" + hostId);
        return hostAgent.get();
    }

    @Transactional
    public Optional<HostAgentEntity> findHostAgentByHostId(long hostId) {
        log.info("Finding OCP agent: hostId={}", hostId);
        Optional<HostAgentEntity> agent = hostAgentRepository.findInstalledAgentByHostId(hostId);
        if (!agent.isPresent()) {
            log.warn("OCP agent not found: hostId={}", hostId);
        }
        return agent;
    }

    @Transactional
    public HostAgentEntity updateStatus(long hostId, HostAgentStatus status) {
        log.info("Updating OCP agent status, hostId={}, status={}", hostId, status);
        // Validate.notNull throws NullPointerException here, before any database lookup, so a null
        // status never reaches the entity.
        Validate.notNull(status, "status cannot be null");
        HostAgentEntity entity = nullSafeGetByHostId(hostId);
        entity.setStatus(status);
        HostAgentEntity updated = hostAgentRepository.save(entity);
        log.info("Updated agent {} status {} ", updated.getId(), status);
        return updated;
    }

    @Transactional
    public HostAgentEntity updateLastAvailableTimeWithStatus(
            long hostId, OffsetDateTime lastAvailableTime) {
        log.info("Updating OCP agent last available time with status as available, hostId={}, "
                + "lastAvailableTime={}", hostId, lastAvailableTime);
        Validate.notNull(lastAvailableTime, "lastAvailableTime cannot be null");
        // The host lookup throws NotFoundException naming HostEntity when the id has no row, and
        // only then is the host's agent checked, so a missing host and a host without an agent
        // give different errors.
        HostEntity hostEntity = nullSafeGetHost(hostId);
        ExceptionUtils.notFound(ObjectUtils.isNotEmpty(hostEntity.getAgent()),
                "OCP Agent", hostId);
        HostAgentEntity entity = hostEntity.getAgent();
        entity.setLastAvailableTime(lastAvailableTime);
        // Recording a last available time always forces the status to AVAILABLE, whatever it was
        // before.
        HostAgentStatus status = HostAgentStatus.AVAILABLE;
        entity.setStatus(status);
        HostAgentEntity updated = hostAgentRepository.save(entity);
        log.info("Updated agent {} last available time {} and status {}", updated.getId(),
                lastAvailableTime, status);
        return updated;
    }

    /**
     * Runs without a transaction of its own and returns whatever the repository matches for the
     * given ids.
     */
    public List<HostAgentEntity> getHostAgentsByHostIds(List<Long> hostIds) {
        return hostAgentRepository.findAllAgentByHostIds(hostIds);
    }

    /**
     * The exception is built inside the supplier, so it is created only when findById comes back
     * empty.
     */
    private HostEntity nullSafeGetHost(long hostId) throws NotFoundException {
        return hostRepository.findById(hostId)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                        ErrorCodes.COMMON_NOT_FOUND,
                        HostEntity.class.getSimpleName(), hostId));
    }

    private HostAgentEntity nullSafeGetByHostId(long hostId) throws NotFoundException {
        return hostAgentRepository.findInstalledAgentByHostId(hostId)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                        ErrorCodes.COMMON_NOT_FOUND,
                        HostAgentEntity.class.getSimpleName(), hostId));
    }

}
