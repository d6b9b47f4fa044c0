package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.BatchCreateHostRequest;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentMonitorTargetRepository;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostTypeRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.model.host.RemoteHostInfo;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.task.business.host.PreCreateHostCheckTask;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads hosts of the metadb and deletes their records. Lookups that find nothing return null or
 * an empty result; they do not throw.
 */
@Slf4j
@Service
public class HostService {

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostOverviewRepository hostOverviewRepository;

    @Autowired
    private HostServiceRepository hostServiceRepository;

    @Autowired
    private HostAgentRepository hostAgentRepository;

    @Autowired
    private HostAgentMonitorTargetRepository hostAgentMonitorTargetRepository;

    /**
     * Null when no host has the id.
     */
    @Transactional(readOnly = true)
    public Host findHost(Long hostId) {
        return hostRepository.findById(hostId).map(HostMapper::toHost).orElse(null);
    }

    /**
     * Ids without a host are left out.
     */
    @Transactional(readOnly = true)
    public List<Host> findHosts(List<Long> hostIds) {
        return hostRepository.findAllById(hostIds).stream().map(HostMapper::toHost).collect(Collectors.toList());
    }

    public List<HostOverview> findAll() {
        return hostOverviewRepository.findAll().stream().map(HostMapper::toOverview).collect(Collectors.toList());
    }

    /**
     * Ids without a host are left out.
     */
    public List<HostOverview> findAllByHostIds(List<Long> hostIds) {
        return hostOverviewRepository.findAllById(hostIds).stream().map(HostMapper::toOverview)
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public Page<Host> findByStatus(List<HostStatus> statusList, Pageable pageable) {
        return hostRepository.findByStatusIn(statusList, pageable).map(HostMapper::toHost);
    }

    @Transactional(readOnly = true)
    public Optional<Host> findByVpcAndIpAddressAndSshPort(String vpcName, String innerIpAddress, Integer sshPort) {
        return hostRepository.findByVpcAndInnerIpAddressAndSshPort(vpcName, innerIpAddress, sshPort)
                .map(HostMapper::toHost);
    }

    /**
     * The first host (lowest id) with the IP in the VPC, whatever its SSH port; null when none.
     */
    @Transactional(readOnly = true)
    public Host findByVpcIdAndInnerIpAddress(Long vpcId, String innerIpAddress) {
        return hostRepository.findFirstByVpcIdAndInnerIpAddressOrderById(vpcId, innerIpAddress)
                .map(HostMapper::toHost).orElse(null);
    }

    /**
     * Null when the VPC has no host at the address and port.
     */
    @Transactional(readOnly = true)
    public Host findByVpcIdAndInnerIpAddressAndSshPort(Long vpcId, String innerIpAddress, Integer sshPort) {
        return hostRepository.findFirstByVpcIdAndInnerIpAddressAndSshPortOrderById(vpcId, innerIpAddress, sshPort)
                .map(HostMapper::toHost).orElse(null);
    }

    /**
     * Deletes the records of the host: its services, their monitor targets, its agent record and
     * the host itself. Nothing on the machine is touched. Without force, a host that still holds
     * services is refused. A host that no longer exists is left alone.
     *
     * @param uninstallAgent removing the agent from the machine as well is not done here, so true
     *        is refused
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteHost(Long hostId, boolean force, boolean uninstallAgent) {
        if (uninstallAgent) {
            ExceptionUtils.throwException(NotImplementedException.class, ErrorCodes.COMMON_NOT_IMPLEMENTED);
        }
        Optional<HostEntity> found = hostRepository.findById(hostId);
        if (!found.isPresent()) {
            log.info("Host already deleted, hostId={}", hostId);
            return;
        }
        HostEntity host = found.get();
        ExceptionUtils.illegalArgs(force || host.getServices().isEmpty(),
                ErrorCodes.COMPUTE_HOST_STATUS_NOT_VALID, host.getInnerIpAddress());
        log.info("Deleting host records, hostId={}, ip={}, force={}", hostId, host.getInnerIpAddress(), force);
        hostAgentMonitorTargetRepository.deleteByHostId(hostId);
        hostServiceRepository.deleteByHostId(hostId);
        hostAgentRepository.deleteByHostId(hostId);
        hostRepository.delete(host);
        log.info("Deleted host records, hostId={}", hostId);
    }

    @Autowired
    private CredentialService credentialService;

    /**
     * Deletes the host's records, whatever services it still holds, and unbinds it from its
     * credentials.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteHostMasterDataAndCredentialAccesses(long hostId) {
        deleteHost(hostId, true, false);
        credentialService.deleteCredentialAccessByResourceIdIn(AccessTargetType.HOST,
                Collections.singletonList(hostId));
    }

    @Autowired
    private VpcRepository vpcRepository;

    @Autowired
    private IdcRepository idcRepository;

    @Autowired
    private HostTypeRepository hostTypeRepository;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * Records each host in the system VPC as NEW and submits, per host, a task that checks it is
     * reachable over SSH with the credential; the check's rollback deletes the record again.
     */
    public List<TaskInstance> batchCreateHost(BatchCreateHostRequest request) {
        HostEntity template = new HostEntity();
        template.setVpc(vpcRepository.findById(OcpConstant.SYSTEM_VPC_ID).orElseThrow(() -> ExceptionUtils
                .newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, "Vpc", OcpConstant.SYSTEM_VPC_ID)));
        template.setIdc(idcRepository.findById(request.getIdcId()).orElseThrow(() -> ExceptionUtils
                .newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, "Idc", request.getIdcId())));
        template.setType(hostTypeRepository.findById(request.getTypeId()).orElseThrow(() -> ExceptionUtils
                .newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, "HostType", request.getTypeId())));
        return request.getHostBasicDataList().stream().map(data -> {
            HostEntity host = new HostEntity();
            host.setName(data.getInnerIpAddress());
            host.setInnerIpAddress(data.getInnerIpAddress());
            host.setSerialNumber(data.getSerialNumber());
            host.setSshPort(request.getSshPort());
            host.setKind(request.getKind());
            host.setDescription(request.getDescription());
            host.setStatus(HostStatus.NEW);
            host.setVpc(template.getVpc());
            host.setIdc(template.getIdc());
            host.setType(template.getType());
            host = hostRepository.save(host);
            log.info("Created host record, hostId={}, ip={}", host.getId(), host.getInnerIpAddress());
            Context context = new Context();
            context.put(ContextKey.HOST_ID, host.getId());
            context.put(ContextKey.HOST_CREDENTIAL_ID, request.getCredentialId());
            return taskInstanceManager.submitManualTask(new TemplateBuilder().name("Add host")
                    .andThen(new PreCreateHostCheckTask()).build(), context);
        }).collect(Collectors.toList());
    }

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * Asks the agent on the host.
     */
    public RemoteHostInfo findRemoteHostInfo(Long hostId) {
        HostInfoResult result = remoteExecutorFactory.createAgentExecutor(hostId).getRemoteHostInfo();
        RemoteHostInfo info = new RemoteHostInfo();
        info.setTotalMemory(result.getTotalMemory());
        return info;
    }
}
