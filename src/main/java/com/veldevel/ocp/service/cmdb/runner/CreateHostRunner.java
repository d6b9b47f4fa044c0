/*
 * Registers one CMDB server as an OCP host, as a Runnable. run first validates the server data and
 * confirms no host with that IP on SSH port 22 exists. It then picks the credential named
 * cmdb_host_credential, finds or creates the IDC and host type, and submits a host creation
 * request carrying a single host. It polls that task until it ends, then attaches the credential
 * to the new host. Each step feeds the next, and any exception is logged rather than rethrown.
 */
package com.veldevel.ocp.service.cmdb.runner;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_UNEXPECTED;
import static com.veldevel.ocp.core.util.ExceptionUtils.notFound;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;
import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.compute.host.HostCredentialManager;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.HostTypeService;
import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.compute.host.RegionService;
import com.veldevel.ocp.compute.host.param.BatchCreateHostRequest;
import com.veldevel.ocp.compute.host.param.CreateHostTypeRequest;
import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.metadb.repo.compute.ZoneConfEntity;
import com.veldevel.ocp.core.metadb.repo.compute.ZoneConfRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.HostType;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.cmdb.model.CmdbServer;
import com.veldevel.ocp.service.cmdb.model.CreateHostProperty;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.service.util.AuthUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@Deprecated(forRemoval = true)
public class CreateHostRunner implements Runnable {

    /**
     * Fallback host type name, used when the CMDB server gives no host type.
     */
    private static final String DEFAULT_HOST_TYPE = "DEFAULT_TYPE";
    private final CreateHostProperty createHostProperty;

    public CreateHostRunner(CreateHostProperty createHostProperty) {
        this.createHostProperty = createHostProperty;
    }

    @Override
    public void run() {
        log.info("[CMDB]:Start CreateHostRunner, property:{}", createHostProperty);
        try {
            CmdbServer cmdbServer = createHostProperty.getCmdbServer();
            checkCmdbServerData(cmdbServer);
            checkHostNotExistsInOcp(cmdbServer.getIp());
            Credential credential = getDefaultCredential();
            Idc idc = computeIfAbsentIdc(cmdbServer.getIdcAbbreviation());
            BatchCreateHostRequest request = buildCredentialHostRequest(idc, cmdbServer, credential);
            TaskInstance taskInstance = createHost(request);
            waitForTaskFinished(taskInstance);
            // Must come last because the host only exists once the creation task has succeeded; it
            // is found again by the same IP.
            updateHostCredential(cmdbServer.getIp(), credential);
        } catch (Exception ex) {
            // Only the message and cause are logged, so the caller of run sees no exception.
            log.error("[CMDB]:Failed to create host, errMsg:{}, cause:{}", ex.getMessage(), ex.getCause());
        }
    }

    private TaskInstance createHost(BatchCreateHostRequest request) {
        // Switches the auth context to "system" before calling the host service.
        AuthUtils.asUser("system");
        List<TaskInstance> taskInstances = Beans.hostService().batchCreateHost(request);
        // Only the first task instance is tracked; the request from buildCredentialHostRequest
        // carries one host.
        return taskInstances.get(0);
    }

    private void updateHostCredential(String ip, Credential credential) {
        HostCredentialManager hostCredentialManager = Beans.hostCredentialManager();
        HostService hostService = Beans.hostService();
        // Looks the host up by the system VPC and the inner IP that was set in the create request.
        Host host = hostService.findByVpcIdAndInnerIpAddress(OcpConstant.SYSTEM_VPC_ID, ip);
        hostCredentialManager.updateCredential(host.getId(), credential);
    }

    private void waitForTaskFinished(TaskInstance taskInstance) {
        final TaskService taskService = BeanUtils.getBean(TaskService.class);
        // The lambda returns true only on SUCCESSFUL, and the predicate isOk -> isOk accepts only
        // true, so Retry keeps polling by task id within the limits 5 and 360.
        Retry.executeUntilWithLimit(() -> {
            TaskInstance task = taskService.getTaskInstance(taskInstance.getId());
            TaskState status = task.getStatus();
            if (status.isTerminateState()) {
                if (TaskState.SUCCESSFUL.equals(status)) {
                    log.debug("[CMDB]:Success to create host, task:{}", task);
                    return true;
                } else if (TaskState.FAILED.equals(status)) {
                    log.error("[CMDB]:Failed to create host, task:{}", task);
                    throw new UnexpectedException(COMMON_UNEXPECTED, "Failed to create host", task);
                }
            }
            // Reached for non-terminal states and for any terminal state other than SUCCESSFUL or
            // FAILED, so polling goes on in those cases.
            log.debug("[CMDB]:Create host task is still not finished... taskId:{}", task.getId());
            return false;
        }, isOk -> isOk, 5, 360);
    }

    private void checkCmdbServerData(CmdbServer server) {
        // Collects every blank field so one error names them all; for example, a blank sn and a
        // blank ip give [serialNumber, ipAddress].
        List<String> missedProperties = new ArrayList<>();
        isBlank("serialNumber", server.getSn()).ifPresent(missedProperties::add);
        isBlank("idcAbbreviation", server.getIdcAbbreviation()).ifPresent(missedProperties::add);
        isBlank("ipAddress", server.getIp()).ifPresent(missedProperties::add);
        // The list of missing names goes along as the detail when the list is not empty.
        require(missedProperties.isEmpty(), COMMON_UNEXPECTED, "missing argument", missedProperties);
    }

    /**
     * Returns the key when the value is null, empty or whitespace only, and empty otherwise.
     */
    private static Optional<String> isBlank(String missedKey, String checkValue) {
        if (StringUtils.isBlank(checkValue)) {
            return Optional.of(missedKey);
        }
        return Optional.empty();
    }

    private void checkHostNotExistsInOcp(String ipAddress) {
        final HostService hostService = Beans.hostService();
        // Port 22 matches the SSH port set in buildCredentialHostRequest.
        final Optional<Host> optional = hostService.findByVpcAndIpAddressAndSshPort("system-default", ipAddress, 22);
        require(!optional.isPresent(), COMMON_UNEXPECTED, "host is already exists in ocp", ipAddress);
    }

    private Idc computeIfAbsentIdc(String idcName) {
        IdcService idcService = BeanUtils.getBean(IdcService.class);
        Idc idc = idcService.getIdcByName(idcName).orElse(null);
        if (idc == null) {
            log.warn("[CMDB]:IDC not found, create idc if region exists in ocp_zone_conf");
            final ZoneConfRepository zoneConfRepository = BeanUtils.getBean(ZoneConfRepository.class);
            // The IDC name is matched against the zone column of the zone config to find its
            // region.
            final Optional<ZoneConfEntity> conf = zoneConfRepository.findByZoneEquals(idcName);
            if (!conf.isPresent()) {
                log.warn("[CMDB]:Failed to get region from ocp_zone_conf, idc name:{}", idcName);
                // notFound gets a false condition when no zone config matches; conf.get() below
                // relies on the config being present.
                notFound(false, COMMON_NOT_FOUND, ZoneConfEntity.class, idcName);
            }
            String regionName = conf.get().getRegion();
            final RegionService regionService = BeanUtils.getBean(RegionService.class);
            // Creates the region only if no region with that name exists, then creates the IDC
            // under it, described by the zone config info.
            Region region = regionService.createRegionIfAbsent(CreateRegionRequest.builder().name(regionName).build());
            idc = idcService.createIdc(CreateIdcRequest.builder()
                    .name(idcName)
                    .regionId(region.getId())
                    .description(conf.get().getInfo())
                    .build());
        }
        return idc;
    }

    private BatchCreateHostRequest buildCredentialHostRequest(Idc idc, CmdbServer cmdbServer, Credential credential) {
        BatchCreateHostRequest request = new BatchCreateHostRequest();
        BatchCreateHostRequest.HostBasicData basicData = new BatchCreateHostRequest.HostBasicData();
        basicData.setInnerIpAddress(cmdbServer.getIp());
        basicData.setSerialNumber(cmdbServer.getSn());
        request.setHostBasicDataList(Collections.singletonList(basicData));
        request.setCredentialId(credential.getId());
        // VM servers become DEDICATED_CONTAINER hosts; all others become
        // DEDICATED_PHYSICAL_MACHINE.
        request.setKind(cmdbServer.isVm() ? HostKind.DEDICATED_CONTAINER : HostKind.DEDICATED_PHYSICAL_MACHINE);
        request.setIdcId(idc.getId());
        request.setSshPort(22);
        // The host type is created on demand; see createIfAbsentHostType.
        request.setTypeId(createIfAbsentHostType(cmdbServer).getId());
        request.setDescription("Sync from cmdb server");
        return request;
    }

    private Credential getDefaultCredential() {
        // This is the same name LoadPrivateKeyRunner gives the credential it builds from the local
        // key.
        String defaultName = "cmdb_host_credential";
        final CredentialService credentialService = Beans.credentialService();
        List<Credential> credentials = credentialService.listCredentials(AccessTargetType.HOST);
        credentials = credentials.stream()
                .filter(cre -> defaultName.equals(cre.getName()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(credentials)) {
            log.warn("[CMDB]:Ocp private key credential is not found, failed to create host.");
            // unExpected gets a false condition when nothing matches; credentials.get(0) below
            // needs at least one entry.
            unExpected(false, COMMON_NOT_FOUND, Credential.class, defaultName);
        }
        // With several matches, the first in list order is used.
        return credentials.get(0);
    }

    private HostType createIfAbsentHostType(CmdbServer server) {
        final HostTypeService hostTypeService = BeanUtils.getBean(HostTypeService.class);
        final CreateHostTypeRequest request = new CreateHostTypeRequest();
        String hostType = server.getHostType();
        // A null or empty type gives DEFAULT_TYPE. A whitespace-only type is kept as given because
        // isEmpty, not isBlank, is checked.
        request.setName(StringUtils.isEmpty(hostType) ? DEFAULT_HOST_TYPE : hostType);
        request.setDescription("Sync from cmdb server.hostType");
        return hostTypeService.createHostTypeIfAbsent(request);
    }

}
