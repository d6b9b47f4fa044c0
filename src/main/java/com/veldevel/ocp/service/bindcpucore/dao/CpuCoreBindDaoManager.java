package com.veldevel.ocp.service.bindcpucore.dao;

import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;

import java.util.List;
import java.util.Optional;

/**
 * Access to bind-core configs and their per-server states. A state points at its config by config
 * id. Deleting configs here leaves their states in place, so callers also clear states with
 * deleteStatusByConfigIds or deleteAllStatus.
 */
public interface CpuCoreBindDaoManager {
    /**
     * The method to find the cpu bind core config
     * by id list
     */
    List<CpuBindCoreConfigEntity> listCpuBindCoreConfigByIdIn(List<Long> cpuBindCoreIds);

    /**
     * save all the cpu bind core states by batch
     */
    void saveAllStatesByServers(List<CpuBindCoreServerStateEntity> serverStateEntities);

    /**
     * delete all the cpu bind core states by batch
     */
    void deleteAllStatus(List<CpuBindCoreServerStateEntity> serverStateEntities);

    /**
     * delete all the cpu bind core config by batch
     */
    void deleteAllConfigByIds(List<Long> configIds);

    /**
     * get the cpu bind core state list by the given config ids
     */
    List<CpuBindCoreServerStateEntity> getStateListByConfigIdIn(List<Long> configIds);

    /**
     * the method to list all cpu bind core configs by cluster id and bind core target type
     */
    List<CpuBindCoreConfigEntity> listCpuBindCoreConfigByClusterIdAndType(Long clusterId, String targetType);

    /**
     * the method to save all cpu bind core configs
     */
    void saveAllCpuBindCoreConfig(List<CpuBindCoreConfigEntity> cpuBindCoreConfigs);

    /**
     * the method to delete all cpu bind core states by config ids
     */
    void deleteStatusByConfigIds(List<Long> configIds);

    /**
     * the method to save all status of cpu bind core state
     */
    void updateCpuBindCoreStates(List<CpuBindCoreServerStateEntity> stateEntityList);

    /**
     * the method to find cpu bind core state by given server id and config id
     */
    Optional<CpuBindCoreServerStateEntity> findByServerIdAndConfigId(Long serverId, Long configId);

    /**
     * the method to get the cpu bind core config
     * by cluster id and zone name
     */
    CpuBindCoreConfigEntity getCpuBindCoreConfigByClusterIdAndZoneName(Long clusterId, String zoneName);

    /**
     * the method to get the cpu bind core state list
     */
    List<CpuBindCoreServerStateEntity> findStatesAll();

    /**
     * Returns the cluster's configs whose zone is any of the given names. A zone with no config
     * adds nothing to the result.
     */
    List<CpuBindCoreConfigEntity> listCpuBindCoreConfigByClusterIdAndZoneNames(Long clusterId, List<String> zoneName);

    /**
     * Matches states by server IP, not by server id.
     */
    void deleteByServerIp(String innerIpAddress);
}
