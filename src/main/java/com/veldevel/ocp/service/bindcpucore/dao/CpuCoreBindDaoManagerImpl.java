package com.veldevel.ocp.service.bindcpucore.dao;

import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateRepository;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuCoreBindConfigRepository;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Thin delegation to two Spring Data repositories. Only deleteStatusByConfigIds opens its own
 * transaction; the other writes run in the caller's transaction or the repository's own.
 */
@Slf4j
@Component
public class CpuCoreBindDaoManagerImpl implements CpuCoreBindDaoManager {
    @Resource
    private CpuBindCoreServerStateRepository stateRepository;
    @Resource
    private CpuCoreBindConfigRepository configRepository;

    /**
     * the method to find the cpu bind core config
     * by id list
     * @param cpuBindCoreIds CpuBindCoreIds
     * @return cpu bind core config entity
     */
    @Override
    public List<CpuBindCoreConfigEntity> listCpuBindCoreConfigByIdIn(List<Long> cpuBindCoreIds) {
        // Ids with no matching row are skipped, so the list can be shorter than the input.
        return configRepository.findAllById(cpuBindCoreIds);
    }

    /**
     * save all the cpu bind core states by batch
     * @param serverStateEntities ServerStateEntities
     */
    @Override
    public void saveAllStatesByServers(List<CpuBindCoreServerStateEntity> serverStateEntities) {
        // Writes may be held until flush or commit. Use updateCpuBindCoreStates when errors must
        // surface at once.
        stateRepository.saveAll(serverStateEntities);
    }

    /**
     * delete all the cpu bind core states by batch
     * @param serverStateEntities ServerStateEntities
     */
    @Override
    public void deleteAllStatus(List<CpuBindCoreServerStateEntity> serverStateEntities) {
        stateRepository.deleteAll(serverStateEntities);
    }

    /**
     * delete all the cpu bind core config by batch
     * @param configIds ConfigIds
     */
    @Override
    public void deleteAllConfigByIds(List<Long> configIds) {
        // Removes configs only. States that reference these ids stay until they are deleted
        // separately.
        configRepository.deleteAllById(configIds);
    }

    /**
     * get the cpu bind core state list by the given config ids
     * @param configIds ConfigIds
     */
    @Override
    public List<CpuBindCoreServerStateEntity> getStateListByConfigIdIn(List<Long> configIds) {
        return stateRepository.findAllByConfigIdIn(configIds);
    }

    /**
     * the method to list all cpu bind core configs by cluster id and bind core target type
     * @param clusterId clusterId
     * @param targetType targetType
     */
    @Override
    public List<CpuBindCoreConfigEntity> listCpuBindCoreConfigByClusterIdAndType(Long clusterId, String targetType) {
        return configRepository.findByClusterIdAndTargetType(clusterId, targetType);
    }

    /**
     * the method to save all cpu bind core configs
     * @param cpuBindCoreConfigs CpuBindCoreConfigs
     */
    @Override
    public void saveAllCpuBindCoreConfig(List<CpuBindCoreConfigEntity> cpuBindCoreConfigs) {
        configRepository.saveAll(cpuBindCoreConfigs);
    }

    /**
     * the method to delete all cpu bind core states by config ids
     * @param configIds ConfigIds
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteStatusByConfigIds(List<Long> configIds) {
        stateRepository.deleteAllByConfigIdIn(configIds);
    }

    /**
     * the method to save all status of cpu bind core state
     * @param stateEntityList stateEntityList
     */
    @Override
    public void updateCpuBindCoreStates(List<CpuBindCoreServerStateEntity> stateEntityList) {
        // Flushes right after saving, so constraint violations are raised here rather than at
        // commit.
        stateRepository.saveAllAndFlush(stateEntityList);
    }

    /**
     * the method to find cpu bind core state by given server id and config id
     *
     * @param serverId serverId
     * @param configId configId
     */
    @Override
    public Optional<CpuBindCoreServerStateEntity> findByServerIdAndConfigId(Long serverId, Long configId) {
        return stateRepository.findByServerIdAndConfigId(serverId, configId);
    }

    /**
     * the method to get the cpu bind core config
     * by cluster id and zone name
     *
     * @param clusterId clusterId
     * @param zoneName  zoneName
     */
    @Override
    public CpuBindCoreConfigEntity getCpuBindCoreConfigByClusterIdAndZoneName(Long clusterId, String zoneName) {
        // Returns the entity itself, not an Optional. A cluster and zone with no config yields
        // null.
        return configRepository.findByClusterIdAndZoneName(clusterId, zoneName);
    }

    /**
     * the method to get the cpu bind core state list
     */
    @Override
    public List<CpuBindCoreServerStateEntity> findStatesAll() {
        // Loads every state row with no filter.
        return stateRepository.findAll();
    }

    /**
     * Retrieves a list of CpuBindCoreConfigEntity by the given cluster ID and a list of zone names.
     *
     * @param clusterId the ID of the cluster
     * @param zoneNames the list of zone names
     * @return a list of CpuBindCoreConfigEntity
     */
    @Override
    public List<CpuBindCoreConfigEntity> listCpuBindCoreConfigByClusterIdAndZoneNames(Long clusterId,
        List<String> zoneNames) {
        return configRepository.listCpuBindCoreConfigByClusterIdAndZoneNames(clusterId, zoneNames);
    }

    /**
     * delete the state entity by the given server ip
     */
    @Override
    public void deleteByServerIp(String innerIpAddress) {
        // Removes every state whose server IP matches, across all configs. This method opens no
        // transaction itself.
        stateRepository.deleteByServerIp(innerIpAddress);
    }

}
