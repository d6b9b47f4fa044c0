/*
 * Manages CPU core binding for database clusters (OB target, one config row per zone) and for
 * proxy clusters (OB_PROXY target, a single config row per cluster). Create and modify requests
 * first check the requested range against the online cores of the affected hosts. They then save
 * config rows, mark the cluster OPERATING or LOCK, and submit a manual task chain whose context
 * carries zones, server ids, config ids and origin configs; the last task restores the cluster
 * status. The switch method calls each host's agent directly and then records per-server enabled
 * flags. The append methods add bind or unbind subtasks to another workflow's template, and the
 * read methods join config rows with per-server state rows.
 */
package com.veldevel.ocp.service.bindcpucore.service;

import static com.veldevel.ocp.core.task.common.ContextKey.CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.CPU_BIND_CORE_BIND_ZONES;
import static com.veldevel.ocp.core.task.common.ContextKey.CPU_BIND_CORE_CONFIG_IDS;
import static com.veldevel.ocp.core.task.common.ContextKey.CPU_BIND_CORE_CONFIG_IDS_TO_DELETE;
import static com.veldevel.ocp.core.task.common.ContextKey.CPU_BIND_CORE_OPERATE;
import static com.veldevel.ocp.core.task.common.ContextKey.CPU_BIND_CORE_ORIGIN_CONFIGS;
import static com.veldevel.ocp.core.task.common.ContextKey.CPU_BIND_CORE_ORIGIN_RANGES;
import static com.veldevel.ocp.core.task.common.ContextKey.CPU_BIND_CORE_SERVER_IDS;
import static com.veldevel.ocp.core.task.common.ContextKey.CPU_BIND_CORE_UNBIND_ZONES;
import static com.veldevel.ocp.core.task.common.ContextKey.OBPROXY_CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.TARGET_CLUSTER_STATUS;
import static com.veldevel.ocp.core.task.common.ContextKey.TARGET_OBPROXY_CLUSTER_STATUS;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;
import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;
import static com.veldevel.ocp.service.bindcpucore.enums.BindCoreRequestType.OPERATE_CREATE;
import static com.veldevel.ocp.service.bindcpucore.enums.BindCoreRequestType.OPERATE_UPDATE;
import static com.veldevel.ocp.service.bindcpucore.enums.BindCoreTargetType.OB;

import com.github.houbb.paradise.common.util.CollectionUtil;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuCoreBindConfigRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.host.HardwareConfig;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.request.BindCpuCoreConfigRequest;
import com.veldevel.ocp.executor.model.ob.ObProcessInfoResult;
import com.veldevel.ocp.executor.model.obproxy.ObproxyProcessInfoResult;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyProcessInfoRequest;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreOperationType;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreTargetType;
import com.veldevel.ocp.service.bindcpucore.model.BindCpuCoreConfigInfo;
import com.veldevel.ocp.service.bindcpucore.model.BindCpuCoreRequest;
import com.veldevel.ocp.service.bindcpucore.model.CpuCoreRange;
import com.veldevel.ocp.service.bindcpucore.model.ObBindCpuCoreRequest;
import com.veldevel.ocp.service.bindcpucore.model.ServerBindCoreState;
import com.veldevel.ocp.service.bindcpucore.model.SwitchBindCoreStateRequest;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.task.business.host.BindCpuCoreForObProxyTask;
import com.veldevel.ocp.service.task.business.host.BindCpuCoreForObTask;
import com.veldevel.ocp.service.task.business.host.PrepareBindCpuCoreForObProxyTask;
import com.veldevel.ocp.service.task.business.host.PrepareBindCpuCoreForObTask;
import com.veldevel.ocp.service.task.business.host.UnbindCpuCoreForObTask;
import com.veldevel.ocp.service.task.business.host.UpdateObClusterStatusTask;
import com.veldevel.ocp.service.task.business.obproxy.UpdateObProxyClusterLockStatusTask;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service that keeps no per-request data in the bean. All state lives in the metadb
 * repositories and managers injected below, so each public method starts from fresh reads.
 */
@Service
@Slf4j
public class CpuCoreBindServiceImpl implements CpuCoreBindService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    /**
     * Used only for the inserts in the two create methods; reads, updates and deletes of configs
     * and server states go through cpuCoreBindDaoManager.
     */
    @Autowired
    private CpuCoreBindConfigRepository cpuCoreBindConfigRepository;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private HostService hostService;
    @Autowired
    private CpuCoreBindDaoManager cpuCoreBindDaoManager;
    @Autowired
    private ObproxyDaoManager obproxyDaoManager;
    @Autowired
    private HostManager hostManager;

    /**
     * Everything up to task submission runs in one transaction. A range check failure or a
     * submission error therefore rolls back the saved configs and the OPERATING status together.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public TaskInstance createObCpuCoreBindConfig(Long clusterId, ObBindCpuCoreRequest obBindCpuCoreRequest) {
        log.info("begin to create cpu bind core config, cluster id is: {}", clusterId);
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        // The cluster must be RUNNING here. It is moved to OPERATING below, and the last task sets
        // it back to the RUNNING value put in the context.
        ClusterValidateUtils.validateClusterStatusEquals(clusterEntity, ObClusterStatus.RUNNING);

        // Validation runs before any write, so an invalid range leaves no rows behind.
        checkZoneCpuCoreBindRange(clusterId, obBindCpuCoreRequest);
        // One config row per zone: an item with range R and zones [z1, z2] yields the two rows
        // (z1, R) and (z2, R).
        List<CpuBindCoreConfigEntity> cpuCoreConfigInfos = obBindCpuCoreRequest.getCpuCoreBindConfigItems().stream()
            .flatMap(item -> item.getZoneList().stream().map(
                zone -> mapToCpuBindCoreConfigEntity(clusterId, item, zone, OB.toString())))
            .collect(Collectors.toList());

        // ob机器信息落盘
        cpuCoreBindConfigRepository.saveAll(cpuCoreConfigInfos);

        // Marked OPERATING in the same transaction as the config rows, so operations that require
        // RUNNING are refused until the task chain's last step resets it.
        clusterDaoManager.updateCluster(clusterId, ObClusterStatus.OPERATING);

        List<String> targetZones = obBindCpuCoreRequest.getCpuCoreBindConfigItems().stream().flatMap(
            requestItem -> requestItem.getZoneList().stream()).collect(Collectors.toList());
        // Only servers of zones named in the request are bound, and other zones of the cluster are
        // untouched. A requested zone the cluster does not have adds no server ids.
        List<Long> serverIds = clusterEntity.getZones().stream().filter(
            zone -> targetZones.contains(zone.getName())).flatMap(
            zone -> zone.getServers().stream().map(ObServerEntity::getId)).collect(Collectors.toList());
        Context context = new Context();
        context.put(CLUSTER_ID, String.valueOf(clusterId));
        context.putList(CPU_BIND_CORE_BIND_ZONES, targetZones);
        context.putLongList(CPU_BIND_CORE_SERVER_IDS, serverIds);
        context.put(CPU_BIND_CORE_OPERATE, OPERATE_CREATE.toString());
        context.put(TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());

        // The prepare task runs first and the status task runs last, so the cluster leaves
        // OPERATING only after the bind step has run.
        TemplateBuilder templateBuilder = new TemplateBuilder()
            .name("Bind cpu core for OB")
            .andThen(new PrepareBindCpuCoreForObTask())
            .andThen(new BindCpuCoreForObTask())
            .andThen(new UpdateObClusterStatusTask());
        // Returns as soon as the task is submitted; binding happens when the task runs, after the
        // config rows above are already stored.
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Copies only the range from the request item; the id stays unset until the row is saved, and
     * the proxy path passes a null zone.
     */
    @NotNull
    private static CpuBindCoreConfigEntity mapToCpuBindCoreConfigEntity(Long clusterId,
                                                                        BindCpuCoreRequest item, String zone,
                                                                        final String targetType) {
        CpuBindCoreConfigEntity cpuBindCoreConfig = new CpuBindCoreConfigEntity();
        cpuBindCoreConfig.setClusterId(clusterId);
        cpuBindCoreConfig.setTargetType(targetType);
        cpuBindCoreConfig.setZoneName(zone);
        cpuBindCoreConfig.setCpuCoreBindRange(item.getCpuCoreBindRange());
        return cpuBindCoreConfig;
    }

    /**
     * 校验zone绑核的合法性：请求的绑核范围需包含于zone下机器在线核范围的交集内
     * @param clusterId 集群id
     * @param obBindCpuCoreRequest 创建绑核配置信息请求
     */
    public void checkZoneCpuCoreBindRange(Long clusterId, ObBindCpuCoreRequest obBindCpuCoreRequest) {
        // Builds zone to requested range. If one zone appears in two items, Collectors.toMap
        // throws IllegalStateException, so each zone can be named only once across the request.
        Map<String, String> zoneCpuCoreRangeMap = obBindCpuCoreRequest.getCpuCoreBindConfigItems().stream().flatMap(
                configItem -> configItem.getZoneList().stream().map(zone ->
                        new AbstractMap.SimpleEntry<>(zone, configItem.getCpuCoreBindRange())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Requested zones that the cluster does not have are filtered out here and so are never
        // checked.
        List<ObZoneEntity> zones = clusterDaoManager.findAllByClusterId(clusterId).stream().filter(
                zone -> zoneCpuCoreRangeMap.containsKey(zone.getName())).collect(Collectors.toList());
        zones.stream().forEach(zone -> {
            // Each zone is checked separately against its own hosts, so different zones may use
            // different ranges.
            List<Long> hostIds = zone.getServers().stream()
                    .map(ObServerEntity::getHostId).collect(Collectors.toList());
            String requestRanges = zoneCpuCoreRangeMap.get(zone.getName());
            checkServerRangesByHostIds(requestRanges, hostIds);
        });
    }

    /**
     * 求指定机器在线核范围的交集,校验绑核请求参数的绑核范围包含于该交集.
     * @param bindCpuCoreRangesRequest 绑核请求参数的绑核范围
     * @param hostIds 指定机器
     */
    private void checkServerRangesByHostIds(String bindCpuCoreRangesRequest, List<Long> hostIds) {
        List<HostOverview> hostOverviewList = hostService.findAllByHostIds(hostIds);
        // Hosts without a hardware config or with a blank online range are skipped rather than
        // failing the check.
        List<CpuCoreRange> validServerRanges = hostOverviewList.stream()
                .filter(host -> host.getHardwareConfig() != null && StringUtils.isNotBlank(
                        host.getHardwareConfig().getOnlineCpuCoreRange()))
                .map(host -> CpuCoreRange.fromString(host.getHardwareConfig().getOnlineCpuCoreRange()))
                .collect(Collectors.toList());

        // If no host reports an online range, the request is accepted unchecked. Otherwise it must
        // lie inside the cores online on every host. With hosts online on cores 0-7 and 0-5 the
        // intersection is 0-5, so a request for 2-4 passes and one for 4-6 is reported as
        // COMPUTE_HOST_PROCESS_BIND_CORE_RANGE_INVALID.
        if (ObjectUtils.isNotEmpty(validServerRanges)) {
            CpuCoreRange cpuCoreRangeCalculator = new CpuCoreRange();
            CpuCoreRange requestRanges = CpuCoreRange.fromString(bindCpuCoreRangesRequest);
            // 找到机器range交集
            cpuCoreRangeCalculator.intersection(validServerRanges);

            // The result of this call is the intersection compared with the request below.
            CpuCoreRange cpuCoreRange = cpuCoreRangeCalculator.intersection(validServerRanges);
            // 请求bindRange包含于交集bindRange
            illegalArgs(cpuCoreRange.isCover(requestRanges),
                    ErrorCodes.COMPUTE_HOST_PROCESS_BIND_CORE_RANGE_INVALID);
        }
    }

    /**
     * Same transaction scope as create: config saves and the OPERATING status roll back if a later
     * step throws.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public TaskInstance modifyObCpuCoreBindConfig(Long clusterId, ObBindCpuCoreRequest obBindCpuCoreRequest) {
        log.info("begin to update cpu bind core config, cluster id is: {}", clusterId);
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ClusterValidateUtils.validateClusterStatusEquals(clusterEntity, ObClusterStatus.RUNNING);
        List<CpuBindCoreConfigEntity> newBindConfigs = new ArrayList<>();
        checkZoneCpuCoreBindRange(clusterId, obBindCpuCoreRequest);

        List<CpuBindCoreConfigEntity> existingBindConfigs = cpuCoreBindDaoManager.listCpuBindCoreConfigByClusterIdAndType(clusterId, OB.toString());
        String originConfigsJson = JsonUtils.toJsonString(existingBindConfigs);
        List<CpuBindCoreConfigEntity> reBindConfigs = new ArrayList<>();
        List<String> bindZones = new ArrayList<>();

        // Classifies each requested zone. An existing zone with a different range is updated in
        // place and rebound, and an existing zone with the same range is skipped. A new zone gets
        // a new row and is bound. Example: with existing z1=0-3 and z2=4-7, a request for z1=0-5
        // and z3=0-3 gives reBindConfigs [z1], newBindConfigs [z3] and bindZones [z1, z3].
        obBindCpuCoreRequest.getCpuCoreBindConfigItems().stream().forEach(requestItem ->
                requestItem.getZoneList().forEach(requestZone -> {
                    String cpuCoreBindRange = requestItem.getCpuCoreBindRange();
                    // If several rows share the zone name, only the first one found is compared
                    // and updated.
                    Optional<CpuBindCoreConfigEntity> optionalCpuBindCoreConfig = existingBindConfigs.stream()
                            .filter(entity -> entity.getZoneName().equals(requestZone))
                            .findFirst();
                    if (optionalCpuBindCoreConfig.isPresent()) {
                        CpuBindCoreConfigEntity existingEntity = optionalCpuBindCoreConfig.get();
                        if (!existingEntity.getCpuCoreBindRange().equals(cpuCoreBindRange)) {
                            existingEntity.setCpuCoreBindRange(cpuCoreBindRange);
                            reBindConfigs.add(existingEntity);
                            bindZones.add(requestZone);
                        }
                    } else {
                        CpuBindCoreConfigEntity newConfig = mapToCpuBindCoreConfigEntity(clusterId, requestItem,
                                requestZone, OB.toString());
                        newBindConfigs.add(newConfig);
                        bindZones.add(requestZone);
                    }
                }));
        // Server ids cover only zones in bindZones; zones whose range is unchanged and zones being
        // removed add none.
        List<Long> serverIds = clusterEntity.getZones().stream().filter(zone -> bindZones.contains(zone.getName()))
                .flatMap(zone -> zone.getServers().stream().map(ObServerEntity::getId)).collect(Collectors.toList());

        // 持久化需要重新绑核的配置和添加新的配置
        Set<String> requestZones = obBindCpuCoreRequest.getCpuCoreBindConfigItems().stream().flatMap(
                item -> item.getZoneList().stream()).collect(Collectors.toSet());
        Set<String> existZones = existingBindConfigs.stream().map(CpuBindCoreConfigEntity::getZoneName)
                .collect(Collectors.toSet());

        if (CollectionUtil.isNotEmpty(reBindConfigs)) {
            cpuCoreBindDaoManager.saveAllCpuBindCoreConfig(reBindConfigs);
        }
        if (CollectionUtil.isNotEmpty(newBindConfigs)) {
            cpuCoreBindDaoManager.saveAllCpuBindCoreConfig(newBindConfigs);
        }

        // Zones configured before but absent from the request are unbound. Continuing the example,
        // unbindZones is [z2] and idsToDelete holds z2's config id.
        List<String> unbindZones = existZones.stream().filter(zone -> !requestZones.contains(zone)).collect(
                Collectors.toList());
        List<Long> configIds = Stream.concat(
                existingBindConfigs.stream().map(CpuBindCoreConfigEntity::getId),
                newBindConfigs.stream().map(CpuBindCoreConfigEntity::getId)
        ).collect(Collectors.toList());

        List<Long> idsToDelete = existingBindConfigs.stream()
                .filter(existingEntity -> !requestZones.contains(existingEntity.getZoneName()))
                .map(existingEntity -> existingEntity.getId())
                .collect(Collectors.toList());
        configIds.removeAll(idsToDelete);

        // Set after the config writes so that both belong to the same transaction.
        clusterDaoManager.updateCluster(clusterId, ObClusterStatus.OPERATING);

        Context context = new Context();
        context.put(CPU_BIND_CORE_OPERATE, OPERATE_UPDATE.toString());
        context.put(CLUSTER_ID, String.valueOf(clusterId));
        // The unbind and rollback steps read the zone configs from this JSON. It is serialized
        // before the loop above sets the new ranges on the entities being rebound.
        context.put(CPU_BIND_CORE_ORIGIN_CONFIGS, originConfigsJson);
        context.putLongList(CPU_BIND_CORE_SERVER_IDS, serverIds);
        context.putList(CPU_BIND_CORE_BIND_ZONES, bindZones);
        context.putList(CPU_BIND_CORE_UNBIND_ZONES, unbindZones);
        context.putLongList(CPU_BIND_CORE_CONFIG_IDS_TO_DELETE, idsToDelete);
        context.put(TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());

        // The unbind task runs before the bind task, so zones dropped from the request are handled
        // before changed and new zones are bound; the status task restores RUNNING last.
        TemplateBuilder templateBuilder = new TemplateBuilder()
            .name("Update cpu core for OB")
            .andThen(new PrepareBindCpuCoreForObTask())
            .andThen(new UnbindCpuCoreForObTask())
            .andThen(new BindCpuCoreForObTask())
            .andThen(new UpdateObClusterStatusTask());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    @Override
    public List<BindCpuCoreConfigInfo> getObCpuCoreBindConfig(Long clusterId) {
        // Groups rows by range, so zones sharing a range come back as one item, reversing the
        // per-zone split done on create. Rows (z1, 0-3), (z2, 0-3) and (z3, 4-7) give the two
        // items 0-3 with [z1, z2] and 4-7 with [z3]. The order of the items is not defined,
        // because groupingBy collects into a HashMap.
        List<BindCpuCoreConfigInfo> bindCpuCoreConfigInfos = cpuCoreBindDaoManager
                .listCpuBindCoreConfigByClusterIdAndType(clusterId, OB.toString())
                .stream()
                .collect(Collectors.groupingBy(CpuBindCoreConfigEntity::getCpuCoreBindRange))
                .entrySet().stream().map(entry -> {
                    BindCpuCoreConfigInfo info = new BindCpuCoreConfigInfo();
                    info.setCpuCoreBindRange(entry.getKey());
                    // Each stored zone name is also split on ";", so a row whose zone name is
                    // "z1;z2" contributes both z1 and z2 to the list.
                    info.setZoneList(
                            Arrays.stream(entry.getValue().stream()
                                            .map(CpuBindCoreConfigEntity::getZoneName)
                                            .toArray(String[]::new))
                                    .flatMap(zones -> Arrays.stream(zones.split(";")))
                                    .collect(Collectors.toList())
                    );
                    return info;
                })
                .collect(Collectors.toList());
        return bindCpuCoreConfigInfos;
    }

    /**
     * With noRollbackFor, an exception from an agent call does not roll back the transaction. The
     * state rows are written only by the final batch update, which an exception skips.
     */
    @Transactional(noRollbackFor = Exception.class)
    @Override
    public void batchSwitchBindCoreState(Long clusterId, SwitchBindCoreStateRequest switchBindCoreStateRequest) {
        BindCoreTargetType bindCoreTargetType = switchBindCoreStateRequest.getBindCoreTargetType();
        List<CpuBindCoreConfigEntity> configEntities = getCpuBindCoreConfigEntities(clusterId, bindCoreTargetType);
        // Config id to bind range; toMap requires the config ids to be unique.
        Map<Long, String> configIdRangeMap = configEntities.stream()
                .collect(Collectors.toMap(CpuBindCoreConfigEntity::getId, CpuBindCoreConfigEntity::getCpuCoreBindRange));
        // Only state rows belonging to this cluster's configs and to servers named in the request
        // are switched. Requested server ids without a state row are ignored.
        List<CpuBindCoreServerStateEntity> stateEntities = getCpuBindCoreServerStateEntities(
                switchBindCoreStateRequest, configEntities);
        String bindOperation = switchBindCoreStateRequest.getState().getBindOperation();
        // Any operation string other than BIND is treated as unbind, both for the enabled flag and
        // for the agent request.
        boolean isBindOperation = BindCoreOperationType.BIND.toString().equals(bindOperation);
        List<CpuBindCoreServerStateEntity> stateEntityList = stateEntities.stream().map(entity -> {
            // configId here holds the config's bind range looked up from configIdRangeMap, and
            // buildConfigRequest sends it as the range to bind.
            String configId = configIdRangeMap.get(entity.getConfigId());
            if (BindCoreTargetType.OB.equals(bindCoreTargetType)) {
                // For OB the server comes from the cluster tables, for OB_PROXY from the proxy
                // tables; in both cases the host id selects the agent and the sql port selects the
                // process.
                ObServerEntity obServerEntity = clusterDaoManager.nullSafeGetServer(entity.getServerId());
                bindCpuCoreProcess(obServerEntity.getHostId(), obServerEntity.getSqlPort(), bindOperation,
                        isBindOperation, configId, bindCoreTargetType);
            } else if (BindCoreTargetType.OB_PROXY.equals(bindCoreTargetType)) {
                ObproxyServerEntity obproxyServerEntity = obproxyDaoManager.nullSafeGetServer(entity.getServerId());
                bindCpuCoreProcess(obproxyServerEntity.getHostId(), obproxyServerEntity.getSqlPort(), bindOperation,
                        isBindOperation, configId, bindCoreTargetType);
            }
            // The enabled flag is set only after the agent call returns. A failed call throws from
            // handleBindingException, and the servers switched before it keep their new state,
            // as their agents already switched them.
            entity.setEnabled(isBindOperation);
            return entity;
        }).collect(Collectors.toList());

        // Written in one batch, and reached only after every agent call has returned.
        cpuCoreBindDaoManager.updateCpuBindCoreStates(stateEntityList);
    }

    @NotNull
    private List<CpuBindCoreServerStateEntity> getCpuBindCoreServerStateEntities(
            SwitchBindCoreStateRequest switchBindCoreStateRequest, List<CpuBindCoreConfigEntity> configEntities) {
        List<Long> configIds = configEntities.stream().map(CpuBindCoreConfigEntity::getId).collect(Collectors.toList());
        // State rows are fetched for all of the cluster's configs and then narrowed to the
        // requested servers in memory.
        return cpuCoreBindDaoManager.getStateListByConfigIdIn(configIds)
                .stream().filter(entity -> switchBindCoreStateRequest.getServerIdList().contains(entity.getServerId()))
                .collect(Collectors.toList());
    }

    /**
     * Both known target types use the same query with their own type string. Any other type yields
     * an empty list, which leaves the switch with no servers to process.
     */
    private List<CpuBindCoreConfigEntity> getCpuBindCoreConfigEntities(Long clusterId,
                                                                       BindCoreTargetType bindCoreTargetType) {
        if (BindCoreTargetType.OB.equals(bindCoreTargetType)) {
            return cpuCoreBindDaoManager.listCpuBindCoreConfigByClusterIdAndType(clusterId,
                    bindCoreTargetType.toString());
        }
        if (BindCoreTargetType.OB_PROXY.equals(bindCoreTargetType)) {
            return cpuCoreBindDaoManager.listCpuBindCoreConfigByClusterIdAndType(clusterId,
                                bindCoreTargetType.toString());
        }
        return Collections.emptyList();
    }

    /**
     * The agent request is built outside the try, and building it already calls the agent to look
     * up the pid. A failure in that lookup propagates unchanged, while only a failed bind call is
     * converted by handleBindingException.
     */
    private void bindCpuCoreProcess(Long hostId, Integer sqlPort,
                                    String bindOperation, boolean isBindOperation, String configId,
                                    BindCoreTargetType bindCoreTargetType) {
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        BindCpuCoreConfigRequest configRequest = buildConfigRequest(
                agentExecutor, sqlPort, bindOperation, isBindOperation, configId, bindCoreTargetType);
        try {
            agentExecutor.bindCpuCore(configRequest);
        } catch (Exception e) {
            handleBindingException(hostId, isBindOperation, e);
        }
    }

    /**
     * Reads the host's online core range, or null when the host has no hardware config, and
     * attaches it to the error. It logs the cause and raises the bind or unbind failure code; the
     * original exception appears only in the log.
     */
    private void handleBindingException(Long hostId, boolean isBindOperation, Exception e) {
        String onlineCpuCoreRange = Optional.ofNullable(hostManager.getHardwareConfig(hostId))
                .map(HardwareConfig::getOnlineCpuCoreRange).orElse(null);
        String errorMessage = isBindOperation ? "Bind core server status failed, exception: {}" :
                "Unbind core server status failed, exception: {}";
        log.error(errorMessage, e);
        ErrorCodes errorCode = isBindOperation ? ErrorCodes.COMPUTE_HOST_PROCESS_BIND_CORE_FAILED
                : ErrorCodes.COMPUTE_HOST_PROCESS_UNBIND_CORE_FAILED;
        unExpected(false, errorCode, onlineCpuCoreRange);
    }

    /**
     * Resolves the process id from the sql port, using getObProcessInfo for OB and
     * getObproxyProcessInfo for OB_PROXY, both with the same request type. pid stays 0 for any
     * other target type. The range is set only for bind, so an unbind request carries just the pid
     * and the operation.
     */
    private static BindCpuCoreConfigRequest buildConfigRequest(AgentExecutor agentExecutor, Integer sqlPort,
                                                               String bindOperation, boolean isBindOperation,
                                                               String configId, BindCoreTargetType bindCoreTargetType) {
        int pid = 0;
        if (BindCoreTargetType.OB.equals(bindCoreTargetType)) {
            ObProcessInfoResult obProcessInfo = agentExecutor.getObProcessInfo(
                    ObproxyProcessInfoRequest.builder().sqlPort(sqlPort).build());
            pid = obProcessInfo.getPid();
        }
        if (BindCoreTargetType.OB_PROXY.equals(bindCoreTargetType)) {
            ObproxyProcessInfoResult obProxyProcessInfo = agentExecutor.getObproxyProcessInfo(
                    ObproxyProcessInfoRequest.builder().sqlPort(sqlPort).build());
            pid = obProxyProcessInfo.getPid();
        }
        BindCpuCoreConfigRequest configRequest = BindCpuCoreConfigRequest.builder()
                .pid(pid)
                .bindOperation(bindOperation)
                .build();
        if (isBindOperation) {
            configRequest.setCpuCoreBindRange(configId);
        }
        return configRequest;
    }


    /**
     * A proxy cluster gets a single config row with a null zone, covering all of its servers. The
     * check uses the hosts of every proxy server in the cluster.
     */
    @Override
    public TaskInstance createObProxyCpuCoreBindConfig(Long clusterId, BindCpuCoreRequest bindCpuCoreRequest) {
        log.info("begin to create OB Proxy cpu bind core config, cluster id: {}", clusterId);
        // 校验集群信息
        ObproxyClusterEntity obproxyClusterEntity = obproxyDaoManager.nullSafeGetCluster(clusterId);
        validateOBProxyClusterStatus(obproxyClusterEntity);
        List<Long> hostIds = obproxyClusterEntity.getServers().stream()
                .map(ObproxyServerEntity::getHostId).collect(Collectors.toList());
        checkServerRangesByHostIds(bindCpuCoreRequest.getCpuCoreBindRange(), hostIds);

        Long obProxyClusterId = obproxyClusterEntity.getId();
        // 绑核配置落盘
        CpuBindCoreConfigEntity cpuBindCoreConfig =
                mapToCpuBindCoreConfigEntity(obProxyClusterId, bindCpuCoreRequest, null,
                        BindCoreTargetType.OB_PROXY.toString());
        // The saved entity is kept because its id goes into the context.
        CpuBindCoreConfigEntity cpuBindCoreConfigEntity = cpuCoreBindConfigRepository.save(cpuBindCoreConfig);

        // 更新obproxy集群状态
        obproxyDaoManager.updateObproxyClusterLockStatus(obProxyClusterId, ObproxyClusterLockStatus.LOCK);

        List<Long> serverIds = obproxyClusterEntity.getServers().stream().map(ObproxyServerEntity::getId)
                .collect(Collectors.toList());
        Context context = new Context();
        context.put(OBPROXY_CLUSTER_ID, String.valueOf(obProxyClusterId));
        // CPU_BIND_CORE_CONFIG_IDS holds a single config id on the proxy path.
        context.put(CPU_BIND_CORE_CONFIG_IDS, cpuBindCoreConfigEntity.getId());
        context.put(CPU_BIND_CORE_OPERATE, OPERATE_CREATE.toString());
        context.putLongList(CPU_BIND_CORE_SERVER_IDS, serverIds);
        // The final task reads this key to take the cluster out of the LOCK status set above.
        context.put(TARGET_OBPROXY_CLUSTER_STATUS, ObproxyClusterLockStatus.UNLOCK.name());

        TemplateBuilder templateBuilder = new TemplateBuilder()
                .name("Bind cpu core for OB Proxy")
                .andThen(new PrepareBindCpuCoreForObProxyTask())
                .andThen(new BindCpuCoreForObProxyTask())
                .andThen(new UpdateObProxyClusterLockStatusTask());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Only an UNLOCK cluster may be changed. Create and modify set LOCK and leave unlocking to
     * their final task, so a second request while that chain has not finished is rejected with
     * OBPROXY_CLUSTER_STATUS_NOT_VALID.
     */
    private void validateOBProxyClusterStatus(ObproxyClusterEntity obproxyClusterEntity) {
        require(obproxyClusterEntity.getStatus().equals(ObproxyClusterLockStatus.UNLOCK),
                ErrorCodes.OBPROXY_CLUSTER_STATUS_NOT_VALID,
                obproxyClusterEntity.getName(), obproxyClusterEntity.getStatus());
    }

    @Override
    public TaskInstance modifyObProxyCpuCoreBindConfig(Long clusterId, BindCpuCoreRequest bindCpuCoreRequest) {
        log.info("begin to update OB Proxy cpu bind core config, cluster id: {}", clusterId);
        ObproxyClusterEntity obproxyClusterEntity = obproxyDaoManager.nullSafeGetCluster(clusterId);
        validateOBProxyClusterStatus(obproxyClusterEntity);

        // 将请求参数的绑核范围,与机器range求交集
        List<Long> hostIds = obproxyClusterEntity.getServers().stream()
                .map(ObproxyServerEntity::getHostId).collect(Collectors.toList());
        String requestRanges = bindCpuCoreRequest.getCpuCoreBindRange();
        // The same host check as create, done before any config is touched.
        checkServerRangesByHostIds(requestRanges, hostIds);

        // 记录原绑核范围
        AtomicReference<String> originalCpuBindCoreRanges = new AtomicReference<>();
        Long obProxyClusterId = obproxyClusterEntity.getId();
        Optional<CpuBindCoreConfigEntity> optionalConfig = cpuCoreBindDaoManager
                .listCpuBindCoreConfigByClusterIdAndType(obProxyClusterId, BindCoreTargetType.OB_PROXY.toString())
                .stream().findFirst();

        // The old range is kept before it is overwritten, so the task gets it as
        // CPU_BIND_CORE_ORIGIN_CONFIGS.
        optionalConfig.ifPresent(config -> {
            originalCpuBindCoreRanges.set(config.getCpuCoreBindRange());
            config.setCpuCoreBindRange(bindCpuCoreRequest.getCpuCoreBindRange());
            cpuCoreBindDaoManager.saveAllCpuBindCoreConfig(Collections.singletonList(config));
        });

        // The config id comes from the same row updated above.
        Long configId = optionalConfig.get().getId();
        obproxyDaoManager.updateObproxyClusterLockStatus(clusterId, ObproxyClusterLockStatus.LOCK);

        List<Long> serverIds = obproxyClusterEntity.getServers().stream().map(ObproxyServerEntity::getId)
                .collect(Collectors.toList());
        Context context = new Context();
        context.put(CLUSTER_ID, clusterId);
        context.put(OBPROXY_CLUSTER_ID, obProxyClusterId);
        context.put(CPU_BIND_CORE_CONFIG_IDS, configId);
        // String.valueOf on the reference yields the old range as text, which the task receives as
        // the origin config.
        context.put(CPU_BIND_CORE_ORIGIN_CONFIGS, String.valueOf(originalCpuBindCoreRanges));
        context.put(CPU_BIND_CORE_OPERATE, OPERATE_UPDATE.toString());
        context.putLongList(CPU_BIND_CORE_SERVER_IDS, serverIds);
        context.put(TARGET_OBPROXY_CLUSTER_STATUS, ObproxyClusterLockStatus.UNLOCK.name());

        // Unlike the OB update chain, there is no separate unbind task; the proxy bind task
        // receives the old range through the context.
        TemplateBuilder templateBuilder = new TemplateBuilder()
                .name("Update cpu core for OB Proxy")
                .andThen(new PrepareBindCpuCoreForObProxyTask())
                .andThen(new BindCpuCoreForObProxyTask())
                .andThen(new UpdateObProxyClusterLockStatusTask());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    @Override
    public BindCpuCoreConfigInfo getObProxyCpuCoreBindConfig(Long clusterId) {
        // Returns the first proxy config, or null when none exists; fields are copied by matching
        // property names.
        BindCpuCoreConfigInfo cpuBindCoreConfig = cpuCoreBindDaoManager
                .listCpuBindCoreConfigByClusterIdAndType(clusterId, BindCoreTargetType.OB_PROXY.toString())
                .stream().findFirst()
                .map(config -> {
                    BindCpuCoreConfigInfo bindCpuCoreConfigInfo = new BindCpuCoreConfigInfo();
                    BeanUtils.copyProperties(config, bindCpuCoreConfigInfo);
                    return bindCpuCoreConfigInfo;
                }).orElse(null);
        return cpuBindCoreConfig;
    }

    @Override
    public List<ServerBindCoreState> getObServerBindCoreState(Long clusterId) {
        List<CpuBindCoreConfigEntity> configEntities =
                cpuCoreBindDaoManager.listCpuBindCoreConfigByClusterIdAndType(
                        clusterId, BindCoreTargetType.OB.toString());
        // Returns an empty list when the cluster has no OB configs, without reading any state
        // rows.
        if (CollectionUtils.isEmpty(configEntities)) {
            return Collections.emptyList();
        }
        return getServerBindCoreStates(configEntities);
    }

    @Override
    public List<ServerBindCoreState> getObProxyServerBindCoreState(Long clusterId) {
        List<CpuBindCoreConfigEntity> configEntities = cpuCoreBindDaoManager
                .listCpuBindCoreConfigByClusterIdAndType(clusterId, BindCoreTargetType.OB_PROXY.toString());
        if (CollectionUtils.isEmpty(configEntities)) {
            return Collections.emptyList();
        }
        return getServerBindCoreStates(configEntities);
    }

    /**
     * Lets other workflows append OB bind or unbind steps to their own template. Nothing is
     * appended when the cluster has no OB configs. With a zone name only that zone is targeted;
     * without one, all configured zones are.
     */
    @Override
    public void appendObCpuBindCoreSubTasks(Long clusterId, Context context, TemplateBuilder templateBuilder,
            BindCoreOperationType bindCoreOperationType, String zoneName) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        List<CpuBindCoreConfigEntity> cpuBindCoreConfigEntities =
                cpuCoreBindDaoManager.listCpuBindCoreConfigByClusterIdAndType(
                        clusterId, BindCoreTargetType.OB.toString());
        if (CollectionUtils.isNotEmpty(cpuBindCoreConfigEntities)) {
            if (BindCoreOperationType.BIND.equals(bindCoreOperationType)) {
                getObBindCoreConfigsForCtx(clusterEntity, cpuBindCoreConfigEntities, context, zoneName);
                templateBuilder.andThen(new BindCpuCoreForObTask());
            } else if (BindCoreOperationType.UNBIND.equals(bindCoreOperationType)) {
                getObUnbindCoreConfigsForCtx(context, cpuBindCoreConfigEntities, zoneName);
                templateBuilder.andThen(new UnbindCpuCoreForObTask());
            }
        }
    }

    /**
     * For BIND it writes server ids and zones into the caller's context and appends a bind task.
     * For UNBIND it appends no task and only cleans metadata: state rows of the given servers are
     * deleted, and the configs are deleted once no state rows remain for them. Example: config c1
     * has states for servers 1 and 2. Unbinding server 1 keeps c1; unbinding server 2 afterwards
     * removes it.
     */
    @Override
    public void appendObServerBindCoreSubTasks(Long clusterId, Context context, TemplateBuilder templateBuilder,
                                               List<String> zoneNames, List<Long> serverIds,
                                               BindCoreOperationType bindCoreOperationType) {
        List<CpuBindCoreConfigEntity> cpuBindCoreConfigEntities = cpuCoreBindDaoManager
                .listCpuBindCoreConfigByClusterIdAndType(clusterId, BindCoreTargetType.OB.toString());
        if (CollectionUtil.isEmpty(cpuBindCoreConfigEntities)) {
            return;
        }
        if (BindCoreOperationType.BIND.equals(bindCoreOperationType)) {
            context.putLongList(ContextKey.CPU_BIND_CORE_SERVER_IDS, serverIds);
            if (CollectionUtil.isNotEmpty(zoneNames)) {
                context.putList(ContextKey.CPU_BIND_CORE_BIND_ZONES, zoneNames);
                templateBuilder.andThen(new BindCpuCoreForObTask());
            } else {
                // With no zone names the task is appended with the ZONE_NAMES key instead of an
                // explicit CPU_BIND_CORE_BIND_ZONES list.
                templateBuilder.andThen(new BindCpuCoreForObTask(), ContextKey.ZONE_NAMES);
            }
        }
        if (BindCoreOperationType.UNBIND.equals(bindCoreOperationType)) {
            List<Long> configIds = cpuBindCoreConfigEntities.stream()
                    .map(CpuBindCoreConfigEntity::getId).collect(Collectors.toList());
            List<CpuBindCoreServerStateEntity> stateList = cpuCoreBindDaoManager.getStateListByConfigIdIn(configIds);
            if (CollectionUtil.isNotEmpty(stateList)) {
                stateList = stateList.stream()
                        .filter(state -> serverIds.contains(state.getServerId())).collect(Collectors.toList());
                cpuCoreBindDaoManager.deleteAllStatus(stateList);
                // Re-read so the check below sees the rows of servers outside this request.
                stateList = cpuCoreBindDaoManager.getStateListByConfigIdIn(configIds);
            }
            // Also true when no state rows existed from the start, so configs with no recorded
            // server are deleted on any unbind.
            if (CollectionUtil.isEmpty(stateList)) {
                cpuCoreBindDaoManager.deleteAllConfigByIds(configIds);
            }
        }
    }

    /**
     * Does nothing when the proxy cluster has no config, or when no server has a state row for it,
     * so a bind step is appended only if binding was set up before. The current range goes into
     * CPU_BIND_CORE_ORIGIN_RANGES for the task.
     */
    @Override
    public void appendObProxyServerBindCoreSubTasks(Long clusterId, Context context, TemplateBuilder templateBuilder,
                                                List<Long> serverIds, BindCoreOperationType bindCoreOperationType) {
        Optional<CpuBindCoreConfigEntity> cpuBindCoreConfigEntity = cpuCoreBindDaoManager
                .listCpuBindCoreConfigByClusterIdAndType(clusterId, BindCoreTargetType.OB_PROXY.toString()).stream()
                .findFirst();
        if (!cpuBindCoreConfigEntity.isPresent()) {
            return;
        }
        Long configId = cpuBindCoreConfigEntity.get().getId();
        List<CpuBindCoreServerStateEntity> stateListByConfigIdIn = cpuCoreBindDaoManager.getStateListByConfigIdIn(
                Collections.singletonList(configId));
        if (CollectionUtil.isEmpty(stateListByConfigIdIn)) {
            return;
        }
        context.put(ContextKey.CPU_BIND_CORE_CONFIG_IDS, configId);
        context.putLongList(ContextKey.CPU_BIND_CORE_SERVER_IDS, serverIds);
        context.put(ContextKey.CPU_BIND_CORE_ORIGIN_RANGES, cpuBindCoreConfigEntity.get().getCpuCoreBindRange());
        if (BindCoreOperationType.BIND.equals(bindCoreOperationType)) {
                templateBuilder.andThen(new BindCpuCoreForObProxyTask());
        } else if (BindCoreOperationType.UNBIND.equals(bindCoreOperationType)) {
            // Unbind does the same metadata cleanup as the OB variant, limited to the one config,
            // and appends no task.
            stateListByConfigIdIn = stateListByConfigIdIn.stream()
                    .filter(state -> serverIds.contains(state.getServerId()))
                    .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(stateListByConfigIdIn)) {
                cpuCoreBindDaoManager.deleteAllStatus(stateListByConfigIdIn);
                stateListByConfigIdIn = cpuCoreBindDaoManager.getStateListByConfigIdIn(
                        Collections.singletonList(configId));
            }
            if (CollectionUtil.isEmpty(stateListByConfigIdIn)) {
                cpuCoreBindDaoManager.deleteAllConfigByIds(Collections.singletonList(configId));
            }
        }
    }

    /**
     * Unbinds only zoneName when it is given, otherwise every configured zone. The ids to delete
     * follow that choice, so a zoneName without a config row gives an empty delete list. All
     * configs are serialized as origin configs whatever the zone.
     */
    private static void getObUnbindCoreConfigsForCtx(Context context,
            List<CpuBindCoreConfigEntity> cpuBindCoreConfigEntities, String zoneName) {
        List<String> allZones = cpuBindCoreConfigEntities.stream()
                .map(CpuBindCoreConfigEntity::getZoneName).collect(Collectors.toList());
        List<String> unbindZones = StringUtils.isNotEmpty(zoneName) ? Collections.singletonList(zoneName) : allZones;
        List<Long> idsToDelete = cpuBindCoreConfigEntities.stream()
                .filter(entity -> unbindZones.contains(entity.getZoneName()))
                .map(CpuBindCoreConfigEntity::getId).collect(Collectors.toList());
        context.putList(CPU_BIND_CORE_UNBIND_ZONES, unbindZones);
        context.put(CPU_BIND_CORE_ORIGIN_CONFIGS, JsonUtils.toJsonString(cpuBindCoreConfigEntities));
        context.putLongList(CPU_BIND_CORE_CONFIG_IDS_TO_DELETE, idsToDelete);
    }

    /**
     * Server ids come from every configured zone even when zoneName narrows the bind zones.
     * Example: configs for z1 and z2 with zoneName z1 give bind zones [z1] but the servers of both
     * zones.
     */
    private static void getObBindCoreConfigsForCtx(ObClusterEntity clusterEntity,
            List<CpuBindCoreConfigEntity> cpuBindCoreConfigEntities, Context context, String zoneName) {
        List<String> zones = cpuBindCoreConfigEntities.stream()
            .map(CpuBindCoreConfigEntity::getZoneName).collect(Collectors.toList());
        List<Long> serverIds = clusterEntity.getZones().stream().filter(zone ->
            zones.contains(zone.getName())).flatMap(
            zone -> zone.getServers().stream().map(ObServerEntity::getId)).collect(Collectors.toList());
        List<String> targetZones = StringUtils.isNotEmpty(zoneName) ? Collections.singletonList(zoneName) : zones;
        context.putList(CPU_BIND_CORE_BIND_ZONES, targetZones);
        context.putLongList(CPU_BIND_CORE_SERVER_IDS, serverIds);
    }

    /**
     * Joins state rows with configs by config id. Each state row yields one entry, so servers
     * without a state row do not appear.
     */
    @NotNull
    private List<ServerBindCoreState> getServerBindCoreStates(List<CpuBindCoreConfigEntity> configEntities) {
        Map<Long, CpuBindCoreConfigEntity> configMap = configEntities.stream()
                .collect(Collectors.toMap(CpuBindCoreConfigEntity::getId, Function.identity()));
        List<CpuBindCoreServerStateEntity> serverStates = cpuCoreBindDaoManager.getStateListByConfigIdIn(
                new ArrayList<>(configMap.keySet()));
        return serverStates.stream()
                .map(stateEntity -> mapToServerBindCoreState(stateEntity, configMap.get(stateEntity.getConfigId())))
                .collect(Collectors.toList());
    }

    /**
     * copyProperties fills the fields that share a name. The zone and range come from the config,
     * and enabled is set explicitly from the state row.
     */
    private ServerBindCoreState mapToServerBindCoreState(CpuBindCoreServerStateEntity stateEntity,
                                                         CpuBindCoreConfigEntity config) {
        ServerBindCoreState serverState = new ServerBindCoreState();
        BeanUtils.copyProperties(stateEntity, serverState);
        serverState.setZoneName(config.getZoneName());
        serverState.setEnabled(stateEntity.getEnabled());
        serverState.setCpuCoreBindRange(config.getCpuCoreBindRange());
        return serverState;
    }
}
