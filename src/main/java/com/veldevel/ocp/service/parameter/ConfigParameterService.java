/*
 * Manages monitoring-agent configuration parameters for clusters and hosts. It merges parameter
 * definitions (defaults, bounds, value type, restart flag) with per-service override rows to build
 * grouped listings, validates and records changes, and submits task-engine workflows that push new
 * values to the agents. Override rows are keyed by service id, service type and parameter name.
 * When no row exists, reads fall back to the definition's default or to fixed resource defaults.
 * Every write path first saves or deletes override rows and then submits a manual task whose
 * context carries the parameter list as JSON, so stored overrides reflect a change before its task
 * runs.
 */
package com.veldevel.ocp.service.parameter;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.PipelineStatus;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeHistoryEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeHistoryRepository;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.property.PropertyMetaInfoEntity;
import com.veldevel.ocp.core.metadb.repo.property.PropertyMetaInfoRepository;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.parameter.model.AgentResourceConfig;
import com.veldevel.ocp.service.parameter.model.ConfigParameter;
import com.veldevel.ocp.service.parameter.model.ConfigParameterTypeParams;
import com.veldevel.ocp.service.parameter.model.UpdateConfigParameterParam;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.cluster.ModifyObClusterConfigParametersTask;
import com.veldevel.ocp.service.task.business.host.ModifyHostConfigParametersTask;
import com.veldevel.ocp.service.task.business.host.RestartOcpAgentTask;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.FinishOcpAgentOperationTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.PrepareRestartOcpAgentTask;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ConfigParameterService {
    /**
     * Catalog of parameter definitions per service type. It supplies the default, min and max
     * values, value type, module name and restart flag that are copied when override rows are
     * created.
     */
    @Autowired
    private PropertyMetaInfoRepository propertyMetaInfoRepository;

    /**
     * Override rows, at most one looked up per service id, service type and parameter name. A
     * missing row means the definition's default, or a resource default, is in effect.
     */
    @Autowired
    private HostAgentConfigPropertiesChangeRepository hostAgentConfigPropertiesChangeRepository;

    /**
     * Audit trail of changes. In this class only updateConfigParameters writes to it; resource
     * quota saves and resets add no history rows.
     */
    @Autowired
    private HostAgentConfigPropertiesChangeHistoryRepository hostAgentConfigPropertiesChangeHistoryRepository;

    /**
     * Receives every built template and context. Each write method returns the instance that
     * submitManualTask gives back.
     */
    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private HostDaoManager hostDaoManager;

    @Autowired
    private I18nFieldResolver i18nFieldResolver;

    /**
     * Starts every parameter at its default, then replaces the current value with a matching
     * override row. A non-null changed flag, true or false alike, keeps only overridden
     * parameters; null keeps all. Parameters are then grouped by type, and four pipeline status
     * parameters set their group's switch status. For example, with changed non-null and only the
     * SQL audit status overridden to the inactive value, the result holds one SQL_AUDIT group
     * containing that parameter with status INACTIVE.
     */
    public Map<ParameterType, ConfigParameterTypeParams> listConfigParameters(ServiceType serviceType,
            Long serviceId, Boolean changed) {
        List<PropertyMetaInfoEntity> propertyMetaInfoEntityList =
                this.propertyMetaInfoRepository.findAllByServiceType(serviceType);
        List<HostAgentConfigPropertiesChangeEntity> hostAgentConfigPropertiesChangeEntityList =
                this.hostAgentConfigPropertiesChangeRepository
                .findByServiceIdAndServiceType(serviceId, serviceType);
        List<ConfigParameter> configParameterList = new ArrayList<>();
        // Descriptions are resolved from i18n keys in the locale of the current request context.
        Locale locale = LocaleContextHolder.getLocale();
        for (PropertyMetaInfoEntity propertyMetaInfo : propertyMetaInfoEntityList) {
            ConfigParameter configParameter = ConfigParameter.builder()
                    .name(propertyMetaInfo.getName())
                    .ParameterType(propertyMetaInfo.getParameterType())
                    .defaultValue(propertyMetaInfo.getDefaultValue())
                    .currentValue(propertyMetaInfo.getDefaultValue())
                    .minValue(propertyMetaInfo.getMinValue())
                    .maxValue(propertyMetaInfo.getMaxValue())
                    .description(
                            this.i18nFieldResolver.resolve(propertyMetaInfo.getDescriptionI18nKey(), locale))
                    .needRestart(propertyMetaInfo.getNeedRestart())
                    .build();
            // Marks that at least one override row matched. If several rows share the name, the
            // last one's value wins.
            Boolean flag = false;
            for (HostAgentConfigPropertiesChangeEntity hostAgentConfigProperty : hostAgentConfigPropertiesChangeEntityList) {
                if (hostAgentConfigProperty.getName()
                        .equals(propertyMetaInfo.getName())) {
                    configParameter.setCurrentValue(hostAgentConfigProperty.getCurrentValue());
                    flag = true;
                }
            }
            // when changed is given, only parameters overridden for this service are listed
            if (null != changed) {
                if (flag) {
                    configParameterList.add(configParameter);
                }
                continue;
            }
            configParameterList.add(configParameter);
        }
        Map<ParameterType, PipelineStatus> parameterTypePipelineStatusMap = new HashMap<>();
        Map<ParameterType, List<ConfigParameter>> parameterTypeListMap = new HashMap<>();
        for (ConfigParameter configParameter : configParameterList) {
            // Any value other than the inactive status string counts as ACTIVE here, including
            // unexpected text.
            PipelineStatus pipelineStatus = configParameter.getCurrentValue()
                    .equals(PipelineStatus.INACTIVE.getStatus()) ? PipelineStatus.INACTIVE : PipelineStatus.ACTIVE;
            // Only these four names drive a group's switch status; every other parameter just
            // joins its type's list.
            switch (configParameter.getName()) {
                case "monagent.pipeline.sql.audit.status":
                    parameterTypePipelineStatusMap.put(ParameterType.SQL_AUDIT, pipelineStatus);
                    break;
                case "monagent.pipeline.transaction.status":
                    parameterTypePipelineStatusMap.put(ParameterType.SQL_TRANSACTION, pipelineStatus);
                    break;
                case "monagent.pipeline.session.status":
                    parameterTypePipelineStatusMap.put(ParameterType.SQL_SESSION, pipelineStatus);
                    break;
                case "monagent.pipeline.ob.status":
                    parameterTypePipelineStatusMap.put(ParameterType.PERF_MONITOR, pipelineStatus);
                    break;
                default:
                    break;
            }
            // Grouping keeps the order of the definition list within each type; the order of the
            // types themselves is whatever HashMap yields.
            if (parameterTypeListMap.containsKey(configParameter.getParameterType())) {
                parameterTypeListMap.get(configParameter.getParameterType()).add(configParameter);
                continue;
            }
            List<ConfigParameter> parameters = new ArrayList<>();
            parameters.add(configParameter);
            parameterTypeListMap.put(configParameter.getParameterType(), parameters);
        }

        Map<ParameterType, ConfigParameterTypeParams> paramsMap = new HashMap<>();
        parameterTypeListMap.forEach((paramKind, paramList) -> {
            // Groups whose status parameter is absent default to ACTIVE, for example when changed
            // filtered that parameter out. computeIfAbsent also writes this default into the local
            // status map, which is not used afterwards.
            PipelineStatus status = parameterTypePipelineStatusMap.computeIfAbsent(paramKind,
                    k -> PipelineStatus.ACTIVE);
            ConfigParameterTypeParams configParameterTypeParams =
                    ConfigParameterTypeParams.builder()
                            .parameterType(paramKind)
                            .pipelineStatus(status)
                            .configParameterList(paramList)
                            .build();
            paramsMap.put(paramKind, configParameterTypeParams);
        });
        return paramsMap;
    }

    /**
     * Only OBCLUSTER yields entries; any other service type returns an empty list. The
     * cluster-level overrides of the two monagent quotas are read first, falling back to "1" CPU
     * and "2GiB" memory. Each host of the cluster may then replace them with its own override.
     */
    public List<AgentResourceConfig> listObAgentResourceConfigs(ServiceType serviceType, Long serviceId) {
        List<AgentResourceConfig> agentResourceConfigList = new ArrayList<>();
        switch (serviceType) {
            case OBCLUSTER:
                HostAgentConfigPropertiesChangeEntity monagentCpuChangeEntity =
                        this.hostAgentConfigPropertiesChangeRepository
                                .findByServiceIdAndServiceTypeAndName(serviceId, serviceType,
                                        "monagent.limit.cpu.quota");
                String clusterMonCpuSpec =
                        monagentCpuChangeEntity == null ? "1"
                                : monagentCpuChangeEntity.getCurrentValue();
                HostAgentConfigPropertiesChangeEntity monagentMemChangeEntity =
                        this.hostAgentConfigPropertiesChangeRepository
                                .findByServiceIdAndServiceTypeAndName(serviceId, serviceType,
                                        "monagent.limit.memory.quota");
                String clusterMonMemSpec =
                        monagentMemChangeEntity == null ? "2GiB"
                                : monagentMemChangeEntity.getCurrentValue();
                // The host service name, built from the cluster's name and cluster id, is how this
                // cluster's hosts are found. All matches are fetched unpaged.
                ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(serviceId);
                String hostServiceName =
                        ClusterOperationUtils.buildHostServiceName(cluster.getName(), cluster.getObClusterId());
                List<HostEntity> hostList = hostDaoManager.findByServiceTypeAndServiceName(
                        HostServiceType.OB_CLUSTER, hostServiceName, Pageable.unpaged()).getContent();
                for (HostEntity host : hostList) {
                    AgentResourceConfig agentResourceConfig = getMonAgentResourceConfig(host,
                            clusterMonCpuSpec, clusterMonMemSpec);
                    agentResourceConfigList.add(agentResourceConfig);
                }
                break;
            default:
                break;
        }
        return agentResourceConfigList;
    }

    /**
     * Resolves one host's monagent quotas: a HOST-scoped override row wins, otherwise the passed
     * cluster-level value is used. The CPU value gets a "C" suffix, while memory is returned as
     * stored. For example, a cluster CPU of "2" with no host row gives cpuSpec "2C", and a host
     * memory row of "4.0GiB" gives memSpec "4.0GiB". The zone comes from the observer on the same
     * host, looked up by host id.
     */
    private AgentResourceConfig getMonAgentResourceConfig(HostEntity host, String defaultCpuSpec,
            String defaultMemSpec) {
        HostAgentConfigPropertiesChangeEntity hostCpuChangeEntity =
                this.hostAgentConfigPropertiesChangeRepository
                        .findByServiceIdAndServiceTypeAndName(host.getId(), ServiceType.HOST,
                                "monagent.limit.cpu.quota");
        String hostMonCpuSpec =
                hostCpuChangeEntity == null ? defaultCpuSpec : hostCpuChangeEntity.getCurrentValue();
        HostAgentConfigPropertiesChangeEntity hostMemChangeEntity =
                this.hostAgentConfigPropertiesChangeRepository
                        .findByServiceIdAndServiceTypeAndName(host.getId(), ServiceType.HOST,
                                "monagent.limit.memory.quota");
        String hostMonMemSpec =
                hostMemChangeEntity == null ? defaultMemSpec : hostMemChangeEntity.getCurrentValue();
        ObServerEntity obServer = clusterDaoManager.nullSafeGetObServerByHostId(host.getId());
        return AgentResourceConfig.builder()
                .hostIp(host.getInnerIpAddress())
                .hostName(host.getName())
                .zone(obServer.getZone()
                        .getName())
                .processName("ocp_monagent")
                .cpuSpec(hostMonCpuSpec + "C")
                .memSpec(hostMonMemSpec)
                .build();
    }

    /**
     * Sets cluster-wide monagent quotas and clears per-host quota overrides, so every host falls
     * back to the new cluster values. It then submits one workflow that pushes the values and
     * restarts the agent on every cluster host. Double.toString shapes the stored strings: cpuSpec
     * 2.0 becomes "2.0" and memSpec 4.0 becomes "4.0GiB".
     */
    public TaskInstance ModifyClusterAgentResource(Long serviceId, String processName, Double cpuSpec,
            Double memSpec) {
        String cpuStr = cpuSpec.toString();
        saveAgentResourceConfig(serviceId, "monagent.limit.cpu.quota", ServiceType.OBCLUSTER, cpuStr);
        String memStr = memSpec.toString() + "GiB";
        saveAgentResourceConfig(serviceId, "monagent.limit.memory.quota", ServiceType.OBCLUSTER,
                memStr);
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(serviceId);
        String hostServiceName =
                ClusterOperationUtils.buildHostServiceName(cluster.getName(), cluster.getObClusterId());
        List<HostEntity> hostList = hostDaoManager
                .findByServiceTypeAndServiceName(HostServiceType.OB_CLUSTER, hostServiceName, Pageable.unpaged())
                .getContent();

        // The host-level rows must be deleted because getMonAgentResourceConfig prefers them.
        // Without this, a host's older override would keep showing instead of the new cluster
        // value.
        for (HostEntity host : hostList) {
            for (String quotaName : List.of("monagent.limit.cpu.quota", "monagent.limit.memory.quota")) {
                HostAgentConfigPropertiesChangeEntity quotaEntity = hostAgentConfigPropertiesChangeRepository
                        .findByServiceIdAndServiceTypeAndName(host.getId(), ServiceType.HOST, quotaName);
                if (quotaEntity != null) {
                    hostAgentConfigPropertiesChangeRepository.delete(quotaEntity);
                }
            }
        }
        Context context = new Context();
        TemplateBuilder templateBuilder = new TemplateBuilder();
        // The same CPU and memory strings that were stored are sent to the agents as a JSON list.
        String param = buildAgentResourceParam(processName, cpuStr, memStr);
        context.put(ContextKey.CLUSTER_ID, serviceId);
        context.put(ContextKey.OCP_AGENT_MODIFY_CONFIG_PARAMETERS, param);
        // An empty skip list means no host is excluded from the agent operations.
        context.putLongList(ContextKey.SKIP_OPERATION_HOST_IDS, List.of());
        templateBuilder.name("Modify ObCluster OCP Agent resource config")
                .andThen(new ModifyObClusterConfigParametersTask());
        List<Long> hostIds = hostList.stream()
                .map(HostEntity::getId)
                .collect(Collectors.toList());
        List<String> hostIdStrs = hostList.stream()
                .map(HostEntity::getId)
                .map(String::valueOf)
                .collect(Collectors.toList());
        // Host ids are stored as strings under the key's text value, and each agent step below is
        // given that key name.
        context.putList(ContextKey.HOST_IDS.getValue(), hostIdStrs);
        // Steps run in order: prepare, deactivate modules, restart agent, reactivate modules,
        // finish, with a WaitNode between each pair.
        templateBuilder
                .andThen(new PrepareRestartOcpAgentTask(), ContextKey.HOST_IDS.getValue())
                .andThen(new WaitNode())
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS.getValue())
                .andThen(new WaitNode())
                .andThen(new RestartOcpAgentTask(), ContextKey.HOST_IDS.getValue())
                .andThen(new WaitNode())
                .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS.getValue())
                .andThen(new WaitNode())
                .andThen(new FinishOcpAgentOperationTask(), ContextKey.HOST_IDS.getValue());
        // One HOST tag per host links the submitted task to every affected host.
        List<TaskTag> tags = hostIds.stream()
                .map(hostId -> TaskTag.builder()
                        .objectType(TaskObjectType.HOST)
                        .objectId(hostId)
                        .build())
                .collect(Collectors.toList());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context, tags);
    }

    /**
     * Upserts one override row without writing history. The definition, looked up by name and
     * service type, is read only when a new row must be created, to copy the module name,
     * parameter type and restart flag. An existing row only has its value replaced. saveAndFlush
     * writes the row immediately.
     */
    public void saveAgentResourceConfig(Long serviceId, String param, ServiceType serviceType,
            String value) {
        PropertyMetaInfoEntity entity =
                this.propertyMetaInfoRepository.findByNameAndServiceType(param, serviceType);
        HostAgentConfigPropertiesChangeEntity changeEntity =
                this.hostAgentConfigPropertiesChangeRepository
                        .findByServiceIdAndServiceTypeAndName(serviceId, serviceType, param);
        if (changeEntity == null) {
            changeEntity = HostAgentConfigPropertiesChangeEntity.builder()
                    .name(param)
                    .serviceId(serviceId)
                    .serviceType(serviceType)
                    .moduleName(entity.getModuleName())
                    .parameterType(entity.getParameterType())
                    .currentValue(value)
                    .needRestart(entity.getNeedRestart())
                    .build();
        } else {
            changeEntity.setCurrentValue(value);
        }
        this.hostAgentConfigPropertiesChangeRepository.saveAndFlush(changeEntity);
    }

    /**
     * Host-scoped variant: stores the two quotas as HOST overrides, which then take precedence
     * over cluster values in listings. It submits a single-host workflow that modifies the host
     * parameters and restarts its agent. Here the steps are chained without WaitNode or a host id
     * key.
     */
    public TaskInstance ModifyHostAgentResource(Long hostId, String processName, Double cpuSpec,
            Double memSpec) {
        Context context = new Context();
        TemplateBuilder templateBuilder = new TemplateBuilder();
        String cpuStr = cpuSpec.toString();
        String memStr = memSpec.toString() + "GiB";
        String param = buildAgentResourceParam(processName, cpuStr, memStr);
        saveAgentResourceConfig(hostId, "monagent.limit.cpu.quota", ServiceType.HOST, cpuStr);
        saveAgentResourceConfig(hostId, "monagent.limit.memory.quota", ServiceType.HOST, memStr);
        context.put(ContextKey.HOST_ID, hostId);
        context.put(ContextKey.OCP_AGENT_MODIFY_CONFIG_PARAMETERS, param);
        context.putLongList(ContextKey.SKIP_OPERATION_HOST_IDS, List.of());
        templateBuilder.name("Modify Host OCP Agent resource config")
                .andThen(new ModifyHostConfigParametersTask());
        templateBuilder.andThen(new PrepareRestartOcpAgentTask())
                .andThen(new InactiveAgentModuleTask())
                .andThen(new RestartOcpAgentTask())
                .andThen(new ActiveAgentModuleTask())
                .andThen(new FinishOcpAgentOperationTask())
                .build();
        // Also stores the host id as a decimal string under the key's text value, next to the Long
        // stored under the key itself.
        context.put(ContextKey.HOST_ID.getValue(), Long.toString(hostId));
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Only "ocp_monagent" produces the two quota entries. Any other process name yields an empty
     * list, which is still serialised and sent.
     */
    private String buildAgentResourceParam(String processName, String cpuSpec, String memSpec) {
        List<UpdateConfigParameterParam> params = new ArrayList<>();
        switch (processName) {
            case "ocp_monagent":
                UpdateConfigParameterParam cpuParam = UpdateConfigParameterParam.builder()
                        .name("monagent.limit.cpu.quota")
                        .value(cpuSpec)
                        .build();
                UpdateConfigParameterParam memParam = UpdateConfigParameterParam.builder()
                        .name("monagent.limit.memory.quota")
                        .value(memSpec)
                        .build();
                params.add(cpuParam);
                params.add(memParam);
                break;
            default:
                break;
        }
        return JsonUtils.toJsonString(params);
    }

    /**
     * Looks up the collection parameter name for the type and reads its override. No row means
     * ACTIVE. With a row, only an exact match of the active status string gives ACTIVE and
     * anything else gives INACTIVE, the reverse fallback of listConfigParameters.
     */
    public PipelineStatus getCollectionSwitchStatus(ServiceType serviceType, Long serviceId,
            ParameterType parameterType) {
        String name = ParameterType.getCollection(parameterType);
        HostAgentConfigPropertiesChangeEntity hostAgentChangeEntity =
                this.hostAgentConfigPropertiesChangeRepository.findByServiceIdAndServiceTypeAndName(serviceId,
                        serviceType, name);
        if (hostAgentChangeEntity == null) {
            return PipelineStatus.ACTIVE;
        }
        return hostAgentChangeEntity.getCurrentValue().equals(PipelineStatus.ACTIVE.getStatus())
                ? PipelineStatus.ACTIVE
                : PipelineStatus.INACTIVE;
    }

    /**
     * Passes every filter straight to the history repository query; how null filters are treated
     * is decided by that query.
     */
    public Page<HostAgentConfigPropertiesChangeHistoryEntity> listConfigParametersHistory(
            ServiceType serviceType, Long serviceId, OffsetDateTime startTime, OffsetDateTime endTime,
            String name, String operator, List<ParameterType> parameterTypes, Pageable pageable) {
        return this.hostAgentConfigPropertiesChangeHistoryRepository
                .findAllByClusterAndServiceTypeAndUpdateTimeAndNameAndOperator(serviceId, serviceType,
                        startTime, endTime, name, operator, parameterTypes, pageable);
    }

    /**
     * Checks each parameter against its definition, then saves a history row and the override row.
     * All rows are written before a single task for the whole list is submitted. Because the
     * method is transactional, a failure on a later parameter, including a parse error, rolls back
     * the rows saved for earlier ones. previousValue is the definition default when no override
     * exists, otherwise the old override value. For example, default "60", no row and new value
     * "120" records 60 to 120.
     */
    @Transactional
    public TaskInstance updateConfigParameters(ServiceType serviceType, Long serviceId,
            List<UpdateConfigParameterParam> params) {
        for (UpdateConfigParameterParam param : params) {
            PropertyMetaInfoEntity entity = this.propertyMetaInfoRepository
                    .findByNameAndServiceType(param.getName(), serviceType);
            if (entity == null) {
                log.warn("param {} with serviceType {} is not present", param.getName(), serviceType);
                // An unknown name for this service type is reported as not found through
                // ExceptionUtils.
                ExceptionUtils.notFound(false, param.getName());
            }
            // Validation uses the definition's value type and bounds; see checkParamValidate.
            if (!checkParamValidate(entity, param)) {
                log.warn("param {} validate failed", param.getName());
                ExceptionUtils.illegalArgs(false, param.getName());
            }
            HostAgentConfigPropertiesChangeEntity hostAgentChangeEntity =
                    this.hostAgentConfigPropertiesChangeRepository
                            .findByServiceIdAndServiceTypeAndName(serviceId, serviceType, param.getName());
            String previousValue;
            if (hostAgentChangeEntity == null) {
                previousValue = entity.getDefaultValue();
                hostAgentChangeEntity = HostAgentConfigPropertiesChangeEntity.builder()
                        .name(param.getName())
                        .serviceId(serviceId)
                        .serviceType(serviceType)
                        .moduleName(entity.getModuleName())
                        .parameterType(entity.getParameterType())
                        .currentValue(param.getValue())
                        .needRestart(entity.getNeedRestart())
                        .build();
            } else {
                previousValue = hostAgentChangeEntity.getCurrentValue();
                hostAgentChangeEntity.setCurrentValue(param.getValue());
            }
            // The operator is the name of the currently authenticated user.
            HostAgentConfigPropertiesChangeHistoryEntity hostAgentConfigPropertiesChangeHistoryEntity =
                    HostAgentConfigPropertiesChangeHistoryEntity.builder()
                            .name(param.getName())
                            .serviceId(serviceId)
                            .serviceType(serviceType)
                            .moduleName(entity.getModuleName())
                            .parameterType(entity.getParameterType())
                            .previousValue(previousValue)
                            .currentValue(param.getValue())
                            .operator(this.authenticationFacade.currentUserName())
                            .needRestart(entity.getNeedRestart())
                            .build();
            this.hostAgentConfigPropertiesChangeHistoryRepository
                    .saveAndFlush(hostAgentConfigPropertiesChangeHistoryEntity);
            this.hostAgentConfigPropertiesChangeRepository.saveAndFlush(hostAgentChangeEntity);
        }
        // The task receives the request list as submitted, not the stored rows.
        String configParameters = JsonUtils.toJsonString(params);
        switch (serviceType) {
            case OBCLUSTER:
                return submitUpdateObClusterParametersTask(serviceId, configParameters);
            case HOST:
                return submitUpdateHostParametersTask(serviceId, configParameters);
            default:
                // Only OBCLUSTER and HOST have a task. Other types reach this point after their
                // rows are saved, and the thrown runtime exception rolls the transaction back.
                throw new IllegalStateException("unrecognized service type: " + serviceType);
        }
    }

    /**
     * Turns a collection switch into status parameter updates on the cluster and delegates to
     * updateConfigParameters, so validation, history and task submission follow that path. enable
     * is unboxed, so it must not be null. The inner call is a plain call on this object and runs
     * inside this method's transaction.
     */
    @Transactional
    public TaskInstance modifyParameterTypeSwitch(Long serviceId, ParameterType parameterType,
            Boolean enable) {
        String collectorStatus = "inactive";
        if (enable) {
            collectorStatus = "active";
        }
        List<UpdateConfigParameterParam> updateConfigParameterParams = new ArrayList<>();
        switch (parameterType) {
            // SQL audit switches the audit and plan pipelines together; each other type switches
            // one pipeline.
            case SQL_AUDIT:
                updateConfigParameterParams.add(UpdateConfigParameterParam.builder()
                        .name("monagent.pipeline.sql.audit.status")
                        .value(collectorStatus)
                        .build());
                updateConfigParameterParams.add(UpdateConfigParameterParam.builder()
                        .name("monagent.pipeline.sql.plan.status")
                        .value(collectorStatus)
                        .build());
                return updateConfigParameters(ServiceType.OBCLUSTER, serviceId, updateConfigParameterParams);
            case SQL_TRANSACTION:
                updateConfigParameterParams.add(UpdateConfigParameterParam.builder()
                        .name("monagent.pipeline.transaction.status")
                        .value(collectorStatus)
                        .build());
                return updateConfigParameters(ServiceType.OBCLUSTER, serviceId, updateConfigParameterParams);
            case SQL_SESSION:
                updateConfigParameterParams.add(UpdateConfigParameterParam.builder()
                        .name("monagent.pipeline.session.status")
                        .value(collectorStatus)
                        .build());
                return updateConfigParameters(ServiceType.OBCLUSTER, serviceId, updateConfigParameterParams);
            case PERF_MONITOR:
                updateConfigParameterParams.add(UpdateConfigParameterParam.builder()
                        .name("monagent.pipeline.ob.status")
                        .value(collectorStatus)
                        .build());
                return updateConfigParameters(ServiceType.OBCLUSTER, serviceId, updateConfigParameterParams);
            default:
                throw new IllegalStateException("unrecognized parameter type: " + parameterType);
        }
    }

    /**
     * Deletes every override row for the service, then submits a task that sends every
     * definition's default, so agents and listings both return to defaults. No history rows are
     * written. An unsupported service type throws after the deletion has already run.
     */
    public TaskInstance resetConfigParameters(ServiceType serviceType, Long serviceId) {
        deleteConfigParametersByServiceIdAndType(serviceId, serviceType);
        switch (serviceType) {
            case OBCLUSTER:
                return submitResetObClusterParametersTask(serviceId);
            case HOST:
                return submitResetHostParametersTask(serviceId);
            default:
                throw new IllegalStateException("unrecognized service type: " + serviceType);
        }
    }

    public void deleteConfigParametersByServiceIdAndType(Long serviceId, ServiceType serviceType) {
        this.hostAgentConfigPropertiesChangeRepository.deleteByServiceTypeAndServiceId(serviceId,
                serviceType);
    }

    /**
     * Single-step workflow carrying the host id and the JSON parameter list.
     */
    private TaskInstance submitUpdateHostParametersTask(Long hostId, String params) {
        TemplateBuilder templateBuilder = new TemplateBuilder();
        Template t = templateBuilder
                .name("Modify host config parameters")
                .andThen(new ModifyHostConfigParametersTask())
                .build();
        Context context = new Context();
        context.put(ContextKey.HOST_ID, hostId);
        context.put(ContextKey.OCP_AGENT_MODIFY_CONFIG_PARAMETERS, params);
        return taskInstanceManager.submitManualTask(t, context);
    }

    /**
     * Same as the host variant, but scoped by cluster id.
     */
    private TaskInstance submitUpdateObClusterParametersTask(Long clusterId, String params) {
        TemplateBuilder templateBuilder = new TemplateBuilder();
        Template t = templateBuilder
                .name("Modify obCluster config parameters")
                .andThen(new ModifyObClusterConfigParametersTask())
                .build();
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, clusterId);
        context.put(ContextKey.OCP_AGENT_MODIFY_CONFIG_PARAMETERS, params);
        return taskInstanceManager.submitManualTask(t, context);
    }

    /**
     * Sends the defaults of every HOST definition, not just the ones that were previously
     * overridden.
     */
    private TaskInstance submitResetHostParametersTask(Long hostId) {
        TemplateBuilder templateBuilder = new TemplateBuilder();
        Template t = templateBuilder
                .name("Reset host config parameters")
                .andThen(new ModifyHostConfigParametersTask())
                .build();
        Context context = new Context();
        context.put(ContextKey.HOST_ID, hostId);
        List<PropertyMetaInfoEntity> allMetaInfoEntities =
                this.propertyMetaInfoRepository.findAllByServiceType(ServiceType.HOST);
        List<UpdateConfigParameterParam> params = convertMetaInfosToUpdateParams(allMetaInfoEntities);
        String paramJsonStr = JsonUtils.toJsonString(params);
        context.put(ContextKey.OCP_AGENT_MODIFY_CONFIG_PARAMETERS, paramJsonStr);
        return taskInstanceManager.submitManualTask(t, context);
    }

    /**
     * Sends the defaults of every OBCLUSTER definition, whether or not it was overridden.
     */
    private TaskInstance submitResetObClusterParametersTask(Long clusterId) {
        TemplateBuilder templateBuilder = new TemplateBuilder();
        Template t = templateBuilder
                .name("Reset obCluster config parameters")
                .andThen(new ModifyObClusterConfigParametersTask())
                .build();
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, clusterId);
        List<PropertyMetaInfoEntity> allMetaInfoEntities =
                this.propertyMetaInfoRepository.findAllByServiceType(ServiceType.OBCLUSTER);
        List<UpdateConfigParameterParam> params = convertMetaInfosToUpdateParams(allMetaInfoEntities);
        String paramJsonStr = JsonUtils.toJsonString(params);
        context.put(ContextKey.OCP_AGENT_MODIFY_CONFIG_PARAMETERS, paramJsonStr);
        return taskInstanceManager.submitManualTask(t, context);
    }

    /**
     * Maps each definition to a name and default value pair, keeping the repository's order.
     */
    private List<UpdateConfigParameterParam> convertMetaInfosToUpdateParams(
            List<PropertyMetaInfoEntity> allMetaInfoEntities) {
        List<UpdateConfigParameterParam> params = new ArrayList<>();
        allMetaInfoEntities.forEach(p -> {
            UpdateConfigParameterParam param = UpdateConfigParameterParam.builder()
                    .name(p.getName())
                    .value(p.getDefaultValue())
                    .build();
            params.add(param);
        });
        return params;
    }

    /**
     * Returns true when the value fits the definition's value type. Numeric bounds are inclusive
     * and parsed from the definition on each call. For example, INT with min "1" and max "10"
     * accepts "10" and rejects "0" or "11". Values or bounds that do not parse throw
     * NumberFormatException instead of returning false.
     */
    private boolean checkParamValidate(PropertyMetaInfoEntity entity, UpdateConfigParameterParam param) {
        switch (entity.getValueType()) {
            case INT:
                int intValue = Integer.parseInt(param.getValue());
                int minIntValue = Integer.parseInt(entity.getMinValue());
                int maxIntValue = Integer.parseInt(entity.getMaxValue());
                if (intValue < minIntValue || intValue > maxIntValue) {
                    return false;
                }
                return true;
            case DOUBLE:
                double doubleValue = Double.parseDouble(param.getValue());
                double minDoubleValue = Double.parseDouble(entity.getMinValue());
                double maxDoubleValue = Double.parseDouble(entity.getMaxValue());
                if (doubleValue < minDoubleValue || doubleValue > maxDoubleValue) {
                    return false;
                }
                return true;
            // BOOL accepts only "true" or "false", ignoring case.
            case BOOL:
                if (!param.getValue()
                        .equalsIgnoreCase("true") && !param.getValue()
                                .equalsIgnoreCase("false")) {
                    return false;
                }
                return true;
            case STRING:
                // String parameters whose names end in "status" must equal the active or inactive
                // status string exactly, case-sensitive. Other strings are accepted unchecked.
                if (param.getName()
                        .endsWith("status")) {
                    if (!param.getValue()
                            .equals(PipelineStatus.ACTIVE.getStatus()) && !param.getValue()
                                    .equals(PipelineStatus.INACTIVE.getStatus())) {
                        return false;
                    }
                    return true;
                }
                return true;
            default:
                // A value type outside these four is logged and rejected.
                log.error("parameter {} value type {} is illegal", param.getName(), entity.getValueType());
                return false;
        }
    }
}
