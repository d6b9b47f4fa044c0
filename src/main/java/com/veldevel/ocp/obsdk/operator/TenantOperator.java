package com.veldevel.ocp.obsdk.operator;

import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.obsdk.accessor.database.model.ObKeystore;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.CreateStandbyTenantInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.LogStreamLeaderCount;
import com.veldevel.ocp.obsdk.operator.tenant.model.ModifySyncStandbyDestInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObLogStreamRecoveryPositionSample;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.ScnWithTimestamp;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Work on the tenants of one cluster, through its sys tenant.
 */
public interface TenantOperator {

    List<ObTenant> listTenant();

    /**
     * Throws EmptyResultDataAccessException when there is no such tenant.
     */
    ObTenant getTenant(Long obTenantId);

    ObTenant getTenant(String tenantName);

    void deleteTenant(String tenantName);

    void modifyPrimaryZone(String tenantName, String primaryZone);

    ObKeystore getKeystore(Long obTenantId);

    // service names

    void createServiceName(String tenantName, String serviceName);

    void deleteServiceName(String tenantName, String serviceName);

    void startServiceName(String tenantName, String serviceName);

    void stopServiceName(String tenantName, String serviceName);

    // primary / standby

    ObTenant createStandbyTenant(CreateStandbyTenantInput input);

    Optional<ObLogBackupTask> getDoingLogBackupTask(Long obTenantId);

    void setUnlimitedRecovery(String tenantName);

    List<ObLsLogRestoreStatus> getLogRestoreStatus(Long obTenantId);

    ObLogRestoreSource getLogRestoreSource(Long obTenantId);

    List<ObLogStreamRecoveryPositionSample> getLogStreamRecoveryPositionSamples(Long obTenantId);

    /**
     * The position up to which the tenant has its log, with the time it stands for.
     */
    ScnWithTimestamp getSyncScnWithTimestamp(Long obTenantId);

    ScnWithTimestamp getSyncScnWithTimestamp(String tenantName);

    void modifyProtectionMode(String tenantName, TenantProtectionMode protectionMode);

    void modifySyncStandbyDest(String tenantName, ModifySyncStandbyDestInput input);

    void resetSyncStandbyDest(String tenantName);

    List<LogStreamLeaderCount> getLs1LeaderCount();

    List<LogStreamLeaderCount> getLsLeaderCount();

    /**
     * The whitelist of each tenant, by tenant id.
     */
    Map<Long, String> getAllWhitelist();

    void lockTenant(String tenantName);

    void modifyLocality(String tenantName, String locality);

    void modifyResourcePoolList(String tenantName, List<String> poolList);

    /**
     * The latest time at which one of the tenant's log streams begins its log; null when none has
     * recycled any.
     */
    Long getLsMaxBeginLsnTime(Long obTenantId);
}
