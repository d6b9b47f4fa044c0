/*
 * Records monitor targets for OBLB and OBDNS host services and pushes the matching collection
 * settings to the host agents. The add and remove entry points check the service type, make their
 * database changes through the lazily injected self reference, and only then submit a manual task
 * whose single step is bound to the host ids in the task context. The refresh and restore methods
 * go straight to the host agent service with config items built by convertToAgentConfig. That
 * method works from stored target entities for refresh and from bare target types for restore.
 */
package com.veldevel.ocp.service.monitor;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.param.AddMonitorTargetRequest;
import com.veldevel.ocp.core.constant.compute.HostMonitorTargetType;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentMonitorTargetEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentMonitorTargetRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.ServiceSummary;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentCollectModuleTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentCollectModuleTask;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class AgentMonitorTargetService {

    @Autowired
    private HostAgentMonitorTargetRepository monitorTargetRepository;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private HostServiceManager hostServiceManager;

    @Lazy
    @Autowired
    private AgentMonitorTargetService self;

    public void addMonitorTarget(HostServiceType serviceType, String serviceName, String serviceVersion,
            Long softwareId, List<AddMonitorTargetRequest.HostMonitorInfo> hostMonitorInfos) {
        // Any type other than OBLB or OBDNS fails here, before hosts are reserved or a task is
        // created.
        ExceptionUtils.require(serviceType.equals(HostServiceType.OBLB) || serviceType.equals(HostServiceType.OBDNS),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "serviceType not supported");
        // Host ids keep the request order, and duplicates are not removed.
        List<Long> hostIds = hostMonitorInfos.stream().map(AddMonitorTargetRequest.HostMonitorInfo::getHostId).collect(
                Collectors.toList());
        // The record write finishes before the task is submitted, so an exception here means no
        // collection task is started.
        self.addMonitorTargetInfo(hostIds, serviceType, serviceName, serviceVersion, softwareId, hostMonitorInfos);

        Context context = new Context();
        context.putLongList(ContextKey.HOST_IDS, hostIds);
        context.put(ContextKey.SERVICE_TYPE, serviceType.getValue());
        context.put(ContextKey.SERVICE_NAME, serviceName);
        // The ActiveAgentCollectModuleTask step is bound to ContextKey.HOST_IDS, the list put into
        // the context just above.
        TemplateBuilder templateBuilder = new TemplateBuilder()
                .name("add host service")
                .andThen(new ActiveAgentCollectModuleTask(), ContextKey.HOST_IDS);
        taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Reserves the hosts, then inserts or updates one target row per host and target type, all in
     * one transaction; any exception rolls back both the reservation and the rows.
     */
    @Transactional(rollbackFor = Exception.class)
    public void addMonitorTargetInfo(List<Long> hostIds, HostServiceType serviceType, String serviceName,
            String serviceVersion, Long softwareId, List<AddMonitorTargetRequest.HostMonitorInfo> hostMonitorInfos) {
        List<Host> hosts = hostServiceManager.reserveHosts(hostIds, serviceType, serviceName, serviceVersion,
                softwareId);

        Map<Long, Long> hostIdServiceIdMap = new HashMap<>();
        for (Host host : hosts) {
            // The first service listed on each reserved host supplies the service id; a host with
            // no services makes get() throw, which rolls everything back.
            Optional<ServiceSummary> serviceSummaryOpt = host.getServices().stream().findFirst();
            ServiceSummary serviceSummary = serviceSummaryOpt.get();
            hostIdServiceIdMap.put(host.getId(), serviceSummary.getId());
        }

        List<HostAgentMonitorTargetEntity> hostAgentMonitorTargetEntities = new ArrayList<>();
        for (AddMonitorTargetRequest.HostMonitorInfo hostMonitorInfo : hostMonitorInfos) {
            hostMonitorInfo.getMonitorInfo().forEach((key, value) -> {
                // valueOf needs the exact constant name, so an unknown key throws
                // IllegalArgumentException and aborts the transaction.
                HostMonitorTargetType hostMonitorTargetType = HostMonitorTargetType.valueOf(key);
                Long serviceId = hostIdServiceIdMap.get(hostMonitorInfo.getHostId());
                // Looking up an existing row by service id and exporter name makes repeated calls
                // update in place. For example, adding OBLB_SERVER with info "2883" and later with
                // "2884" leaves one row holding "2884".
                Optional<HostAgentMonitorTargetEntity> monitorTargetEntityOptional =
                        monitorTargetRepository.findMonitorTargetByServiceIdAndExporterName(serviceId,
                                hostMonitorTargetType.name());
                HostAgentMonitorTargetEntity monitorTargetEntity = new HostAgentMonitorTargetEntity();
                if (monitorTargetEntityOptional.isPresent()) {
                    monitorTargetEntity = monitorTargetEntityOptional.get();
                } else {
                    monitorTargetEntity.setHostId(hostMonitorInfo.getHostId());
                    monitorTargetEntity.setHostServiceId(serviceId);
                }
                monitorTargetEntity.setExporterName(hostMonitorTargetType.name());
                monitorTargetEntity.setExporterInfo(value);
                hostAgentMonitorTargetEntities.add(monitorTargetEntity);
            });
        }
        // The whole batch is saved and flushed at once, so constraint errors surface inside the
        // transaction.
        monitorTargetRepository.saveAllAndFlush(hostAgentMonitorTargetEntities);
    }

    /**
     * Sends ADD-mode config built from every stored target of this host and service name, then
     * registers the exporter for the service type.
     */
    public void refreshMonitorTargetConfig(Long hostId, HostServiceType serviceType, String serviceName) {
        HostAgentService hostAgentService = Beans.hostAgentService();
        hostAgentService.refreshHostAgentConfig(hostId, getRefreshAgentConfig(hostId, serviceName));
        hostAgentService.registerExporter(hostId, serviceType);
    }

    public void removeMonitorTarget(List<Long> hostIds, HostServiceType serviceType, String serviceName) {
        ExceptionUtils.require(serviceType.equals(HostServiceType.OBLB) || serviceType.equals(HostServiceType.OBDNS),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "serviceType not supported");
        // Exporter names must be read before removeMonitorTargetInfo deletes the rows, or this
        // query would return nothing; the task receives them under OCPAGENT_MONITOR_TARGET_TYPE.
        List<String> exporterNames = monitorTargetRepository.findExporterNamesByHostIdsAndServiceName(hostIds,
                serviceType, serviceName);
        self.removeMonitorTargetInfo(hostIds, serviceType, serviceName);
        Context context = new Context();
        context.putLongList(ContextKey.HOST_IDS, hostIds);
        context.put(ContextKey.SERVICE_TYPE, serviceType.getValue());
        context.put(ContextKey.SERVICE_NAME, serviceName);
        context.putList(ContextKey.OCPAGENT_MONITOR_TARGET_TYPE, exporterNames);
        TemplateBuilder templateBuilder = new TemplateBuilder()
                .name("remove host service")
                .andThen(new InactiveAgentCollectModuleTask(), ContextKey.HOST_IDS);
        taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Detaches the service from the hosts and deletes its target rows together, so neither change
     * survives if the other fails.
     */
    @Transactional(rollbackFor = Exception.class)
    public void removeMonitorTargetInfo(List<Long> hostIds, HostServiceType serviceType, String serviceName) {
        hostServiceManager.removeServiceFromHosts(hostIds, serviceType, serviceName);
        monitorTargetRepository.deleteByHostIdsAndServiceName(hostIds, serviceType, serviceName);
    }

    public void restoreMonitorTargetConfig(Long hostId, HostServiceType serviceType,
                                           List<HostMonitorTargetType> hostMonitorTargetTypes) {
        // Each type gets empty info. Because REMOVE ignores the info and the service name passed
        // is empty, every port key becomes "-1", every status "inactive" and every service name
        // "".
        Map<HostMonitorTargetType, String> exporterNameAndInfo = new HashMap<>();
        for (HostMonitorTargetType hostMonitorTargetType : hostMonitorTargetTypes) {
            exporterNameAndInfo.put(hostMonitorTargetType, "");
        }
        List<ConfigItem> configItems = convertToAgentConfig(exporterNameAndInfo, "",
                Operation.REMOVE);
        HostAgentService hostAgentService = Beans.hostAgentService();
        // The exporter is taken offline before the inactive config is pushed.
        hostAgentService.offlineExporter(hostId, serviceType);
        hostAgentService.refreshHostAgentConfig(hostId, configItems);
    }



    /**
     * ADD produces status "active" with ports taken from the target info; REMOVE produces
     * "inactive" with port "-1".
     */
    enum Operation {
        ADD,
        REMOVE,
    }

    /**
     * Flattens target types into agent config keys. Keys are collected in a map, so shared keys
     * collapse: OBLB_SERVER and OBLB_ETCD both write oblb.service.name, which appears once.
     * Example: ADD with {OBLB_SERVER: "2883"} and service "lb1" yields three items,
     * monagent.pipeline.oblb.status=active, oblb.server.port=2883 and oblb.service.name=lb1.
     * KEEPALIVED contributes only the service name, and a type with no case adds nothing. The item
     * order follows HashMap iteration, not the input order.
     */
    static List<ConfigItem> convertToAgentConfig(Map<HostMonitorTargetType, String> exporterNameAndInfo,
            String serviceName, Operation op) {
        String statusValue = op.equals(Operation.ADD) ? "active" : "inactive";
        Map<String, String> agentConfigMap = new HashMap<>();
        exporterNameAndInfo.forEach((key, value) -> {
            // removed targets get port -1 so the agent stops collecting them
            String portValue = op.equals(Operation.ADD) ? value : "-1";
            switch (key) {
                case OBLB_SERVER:
                    agentConfigMap.put("monagent.pipeline.oblb.status", statusValue);
                    agentConfigMap.put("oblb.server.port", portValue);
                    agentConfigMap.put("oblb.service.name", serviceName);
                    break;
                case OBDNS_SERVER:
                    agentConfigMap.put("monagent.pipeline.obdns.status", statusValue);
                    agentConfigMap.put("obdns.server.port", portValue);
                    agentConfigMap.put("obdns.service.name", serviceName);
                    break;
                case OBLB_ETCD:
                    agentConfigMap.put("oblb.etcd.port", portValue);
                    agentConfigMap.put("oblb.service.name", serviceName);
                    break;
                case OBDNS_ETCD:
                    agentConfigMap.put("obdns.etcd.port", portValue);
                    agentConfigMap.put("obdns.service.name", serviceName);
                    break;
                case KEEPALIVED:
                    agentConfigMap.put("oblb.service.name", serviceName);
                    break;
            }
        });
        List<ConfigItem> configItems = new ArrayList<>();
        agentConfigMap.forEach((key, value) -> configItems.add(new ConfigItem(key, value)));
        return configItems;
    }

    /**
     * HostAgentMonitorTargetEntity.from turns the stored rows into the type-to-info map that
     * convertToAgentConfig reads in ADD mode.
     */
    public List<ConfigItem> getRefreshAgentConfig(Long hostId, String serviceName) {
        List<HostAgentMonitorTargetEntity> entities =
                monitorTargetRepository.findAllMonitorTargetByHostIdAndServiceName(hostId, serviceName);
        return convertToAgentConfig(HostAgentMonitorTargetEntity.from(entities), serviceName, Operation.ADD);
    }
}
