/*
 * Implements TenantOperator against a static in-memory list that starts with three tenants.
 * createTenant, cloneTenant and createStandbyTenant add new entries to that list, each with an id
 * from a static counter. The getTenant overloads search the list, and lockTenant, unlockTenant,
 * modifyPrimaryZone and modifyLocality change matching entries in place. The list and the counter
 * are static, so every instance shares them and every caller sees changes made earlier in the same
 * class loader. Most other methods do nothing or return fixed values, empty collections or null.
 */
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.obsdk.accessor.database.model.BackupStorageInfo;
import com.veldevel.ocp.obsdk.accessor.database.model.ObKeystore;
import com.veldevel.ocp.obsdk.accessor.database.model.ObTablespace;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.enums.CompatibilityMode;
import com.veldevel.ocp.obsdk.enums.RootServiceJobType;
import com.veldevel.ocp.obsdk.enums.TenantResourceType;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.CloneTenantInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.CreateStandbyTenantInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.CreateTenantInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.LogStreamLeaderCount;
import com.veldevel.ocp.obsdk.operator.tenant.model.ModifySyncStandbyDestInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObLogStreamRecoveryPosition;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObLogStreamRecoveryPositionSample;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObLogStreamStat;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.RestoreDataMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.ScnWithTimestamp;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantClogAvailablePosition;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantCloneProgress;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantJobProgress;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantResourceLimit;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.dao.EmptyResultDataAccessException;

public class MockTenantOperator implements TenantOperator {

    /**
     * Next id that tenantIdGenerator hands out. It starts at 1001, so generated ids stay clear of
     * the seeded ids 1, 2 and 3.
     */
    private static Long tenantId = 1001L;

    /**
     * Backing store for every tenant lookup and change. listTenant and listTenantBasic return this
     * list itself, so a caller that edits the returned list also edits the stored tenants.
     */
    private static List<ObTenant> obTenantList = new ArrayList<>();

    static {
        // First seeded tenant: unlocked and writable, with three zones in its locality, MySQL mode
        // and arbitration explicitly DISABLED.
        ObTenant obTenant = new ObTenant();
        obTenant.setTenantId(1L);
        obTenant.setTenantName("tenant1");
        obTenant.setPrimaryZone("zone1");
        obTenant.setArbitrationServiceStatus(TenantArbitrationStatus.DISABLED);
        obTenant.setLocked(false);
        obTenant.setTenantRole(TenantRole.PRIMARY);
        obTenant.setReadOnly(false);
        obTenant.setLocality("FULL{1}@zone1,FULL{1}@zone2,FULL{1}@zone3");
        obTenant.setCompatibilityMode(CompatibilityMode.MYSQL.name());
        obTenant.setExistSeconds(200L);
        obTenant.setRestoreDataMode(RestoreDataMode.NORMAL);
        obTenantList.add(obTenant);

        // Second seeded tenant: locked, read-only and in Oracle mode. Its arbitration status is
        // never set here, unlike the other two.
        ObTenant obTenant1 = new ObTenant();
        obTenant1.setTenantId(2L);
        obTenant1.setTenantName("tenant2");
        obTenant1.setPrimaryZone("zone2");
        obTenant1.setLocked(true);
        obTenant1.setTenantRole(TenantRole.PRIMARY);
        obTenant1.setReadOnly(true);
        obTenant1.setLocality("FULL{1}@zone1,FULL{1}@zone2,FULL{1}@zone3,FULL{1}@zone4,FULL{1}@zone5");
        obTenant1.setCompatibilityMode(CompatibilityMode.ORACLE.name());
        obTenant1.setExistSeconds(200L);
        obTenant1.setRestoreDataMode(RestoreDataMode.NORMAL);
        obTenantList.add(obTenant1);

        // Third seeded tenant has the same name, "tenant2", as the second. getTenant("tenant2")
        // therefore returns id 2, the earlier entry, while name-based changes such as
        // lockTenant("tenant2") apply to both ids 2 and 3.
        ObTenant obTenant2 = new ObTenant();
        obTenant2.setTenantId(3L);
        obTenant2.setTenantName("tenant2");
        obTenant2.setPrimaryZone("zone2");
        obTenant2.setLocked(true);
        obTenant2.setTenantRole(TenantRole.PRIMARY);
        obTenant2.setReadOnly(true);
        obTenant2.setLocality("FULL{1}@zone1,FULL{1}@zone2,FULL{1}@zone3,FULL{1}@zone4,FULL{1}@zone5");
        obTenant2.setCompatibilityMode(CompatibilityMode.ORACLE.name());
        obTenant2.setExistSeconds(200L);
        obTenant2.setArbitrationServiceStatus(TenantArbitrationStatus.ENABLED);
        obTenant2.setRestoreDataMode(RestoreDataMode.NORMAL);
        obTenantList.add(obTenant2);

    }

    public void cancelCloneTenant(String clonedTenantName) {

    }

    /**
     * Builds the tenant from the input fields and appends it without checking for an existing
     * name. A duplicate name is therefore stored, and getTenant(String) keeps returning the
     * earlier entry. Role, arbitration status, restore data mode and exist seconds are left unset.
     */
    public ObTenant createTenant(CreateTenantInput input) {
        ObTenant obTenant = new ObTenant();
        obTenant.setTenantId(tenantIdGenerator());
        obTenant.setTenantName(input.getName());
        obTenant.setPrimaryZone(input.getPrimaryZone());
        obTenant.setLocked(false);
        obTenant.setReadOnly(false);
        obTenant.setLocality(input.getLocality());
        obTenant.setCompatibilityMode(input.getMode());
        obTenantList.add(obTenant);
        return obTenant;
    }

    /**
     * Only the id and the cloned name are set, so all other fields of the clone stay at their
     * defaults.
     */
    public ObTenant cloneTenant(CloneTenantInput input) {
        ObTenant obTenant = new ObTenant();
        obTenant.setTenantId(tenantIdGenerator());
        obTenant.setTenantName(input.getClonedTenantName());
        obTenantList.add(obTenant);
        return obTenant;
    }

    @Override
    public List<ObTenant> listTenant() {
        return obTenantList;
    }

    public List<ObTenant> listTenantBasic() {
        return obTenantList;
    }

    /**
     * The append methods leave the given tenants unchanged, so fields such as role keep whatever
     * values the list already holds.
     */
    public void appendTenantRole(List<ObTenant> obTenants) {

    }

    public void appendReadOnly(List<ObTenant> obTenants) {

    }

    public void appendServiceName(List<ObTenant> obTenants) {

    }

    public void appendProtectionInfo(List<ObTenant> obTenants) {

    }

    @Override
    public ObTenant getTenant(Long obTenantId) {
        // Searches the list in insertion order with equals, so a null id matches nothing. The
        // lambda passed to orElseThrow throws the exception itself instead of returning it, which
        // has the same effect: EmptyResultDataAccessException with an expected size of 1.
        return obTenantList.stream().filter(tenant -> tenant.getTenantId().equals(obTenantId)).findFirst()
                .orElseThrow(() -> {
                    throw new EmptyResultDataAccessException(1);
                });
    }

    @Override
    public ObTenant getTenant(String tenantName) {
        // Returns the first tenant whose name equals the argument. An unknown name raises
        // EmptyResultDataAccessException.
        return obTenantList.stream().filter(tenant -> tenant.getTenantName().equals(tenantName)).findFirst()
                .orElseThrow(() -> {
                    throw new EmptyResultDataAccessException(1);
                });
    }

    /**
     * Leaves the list untouched, so the tenant can still be found afterwards by getTenant.
     */
    @Override
    public void deleteTenant(String tenantName) {

    }

    public void renameTenant(String oldTenantName, String newTenantName) {

    }

    /**
     * Sets locked on every tenant with the given name. A name that matches nothing is silently
     * ignored.
     */
    public void lockTenant(String tenantName) {
        obTenantList.stream().filter(tenant -> tenant.getTenantName().equals(tenantName))
                .forEach(tenant -> tenant.setLocked(true));
    }

    public void unlockTenant(String tenantName) {
        obTenantList.stream().filter(tenant -> tenant.getTenantName().equals(tenantName))
                .forEach(tenant -> tenant.setLocked(false));
    }

    /**
     * The whitelist methods keep no state, so getWhitelist is always empty and modifyWhitelist has
     * no visible effect.
     */
    public Map<Long, String> getAllWhitelist() {
        return Collections.emptyMap();
    }

    public Optional<String> getWhitelist(Long obTenantId) {
        return Optional.empty();
    }

    public void modifyWhitelist(String tenantName, String whitelist) {

    }

    @Override
    public void modifyPrimaryZone(String tenantName, String primaryZone) {
        // Updates every tenant with a matching name, following the same pattern as lockTenant.
        obTenantList.stream().filter(tenant -> tenant.getTenantName().equals(tenantName))
                .forEach(tenant -> tenant.setPrimaryZone(primaryZone));
    }

    public void modifyLocality(String tenantName, String locality) {
        obTenantList.stream().filter(tenant -> tenant.getTenantName().equals(tenantName))
                .forEach(tenant -> tenant.setLocality(locality));
    }

    public void modifyResourcePoolList(String tenantName, List<String> poolList) {
        return;
    }

    /**
     * Always reports job id 2 as SUCCESS at progress 100 for the requested tenant. type.toString()
     * means a null type raises NullPointerException.
     */
    public TenantJobProgress getJobProgress(Long obTenantId, RootServiceJobType type) {
        TenantJobProgress job = new TenantJobProgress();
        job.setJobId(2L);
        job.setJobType(type.toString());
        job.setJobStatus("SUCCESS");
        job.setProgress(100L);
        job.setTenantId(obTenantId);
        return job;
    }

    /**
     * Returns a finished clone status with a fixed source of id 1, "sourceTenant", whatever tenant
     * is passed in.
     */
    public TenantCloneProgress getTenantCloneProgress(String clonedTenantName, Long clonedObTenantId) {
        TenantCloneProgress tenantCloneProgress = new TenantCloneProgress();
        tenantCloneProgress.setCloneTenantId(clonedObTenantId);
        tenantCloneProgress.setCloneTenantName(clonedTenantName);
        tenantCloneProgress.setSourceTenantId(1L);
        tenantCloneProgress.setSourceTenantName("sourceTenant");
        tenantCloneProgress.setStatus("CLONE_SYS_SUCCESS");
        return tenantCloneProgress;
    }

    /**
     * Builds exactly the same object as getTenantCloneProgress, so history and progress can never
     * differ.
     */
    public TenantCloneProgress getTenantCloneHistory(String clonedTenantName, Long clonedObTenantId) {
        TenantCloneProgress tenantCloneProgress = new TenantCloneProgress();
        tenantCloneProgress.setCloneTenantId(clonedObTenantId);
        tenantCloneProgress.setCloneTenantName(clonedTenantName);
        tenantCloneProgress.setSourceTenantId(1L);
        tenantCloneProgress.setSourceTenantName("sourceTenant");
        tenantCloneProgress.setStatus("CLONE_SYS_SUCCESS");
        return tenantCloneProgress;
    }

    /**
     * Same as createTenant except that no compatibility mode is set, because this method takes
     * CreateStandbyTenantInput instead.
     */
    @Override
    public ObTenant createStandbyTenant(CreateStandbyTenantInput input) {
        ObTenant obTenant = new ObTenant();
        obTenant.setTenantId(tenantIdGenerator());
        obTenant.setTenantName(input.getName());
        obTenant.setPrimaryZone(input.getPrimaryZone());
        obTenant.setLocked(false);
        obTenant.setReadOnly(false);
        obTenant.setLocality(input.getLocality());
        obTenantList.add(obTenant);
        return obTenant;
    }

    @Override
    public Optional<ObLogBackupTask> getDoingLogBackupTask(Long obTenantId) {
        return Optional.empty();
    }

    public Long getLsMaxBeginLsnTime(Long obTenantId) {
        return null;
    }

    /**
     * Returns the current counter value and then increments it: the first call returns 1001 and
     * the next returns 1002. The local variable shadows the static field, which is why the field
     * is reached through the class name.
     */
    private Long tenantIdGenerator() {
        Long tenantId = MockTenantOperator.tenantId;
        MockTenantOperator.tenantId++;
        return tenantId;
    }

    public Long getLsLogEndScn(Long obTenantId, Long lsId) {
        return 0L;
    }

    public ScnWithTimestamp getSyncScnWithTimestamp(Long obTenantId) {
        // The timestamp is current milliseconds times 1000, a microsecond-scale value (e.g. 1,000
        // ms gives 1,000,000), paired with SCN 0.
        return new ScnWithTimestamp(0L, System.currentTimeMillis() * 1000);
    }

    public ScnWithTimestamp getSyncScnWithTimestamp(String tenantName) {
        return new ScnWithTimestamp(0L, System.currentTimeMillis() * 1000);
    }

    public ScnWithTimestamp getLsLogEndScnWithTimestamp(Long obTenantId, Long lsId) {
        return new ScnWithTimestamp(0L, System.currentTimeMillis() * 1000);
    }

    @Override
    public void setUnlimitedRecovery(String tenantName) {

    }

    /**
     * Reports that every log stream has a leader by returning zero.
     */
    public Long countNoLeaderLogStream(Long obTenantId) {
        return 0L;
    }

    public Long getTsValue(Long obTenantId) {
        return 0L;
    }

    /**
     * Returns null rather than an empty list, so callers must check for null before iterating.
     */
    @Override
    public List<ObLsLogRestoreStatus> getLogRestoreStatus(Long obTenantId) {
        return null;
    }

    @Override
    public ObLogRestoreSource getLogRestoreSource(Long obTenantId) {
        return null;
    }

    /**
     * Returns an empty immutable list, unlike getLogStreamStat, which returns null.
     */
    public List<ObLogStreamRecoveryPosition> getLogStreamRecoveryPositions(Long obTenantId) {
        return Collections.emptyList();
    }

    @Override
    public List<ObLogStreamRecoveryPositionSample> getLogStreamRecoveryPositionSamples(Long obTenantId) {
        return Collections.emptyList();
    }

    /**
     * Returns null; see getLogRestoreStatus.
     */
    public List<ObLogStreamStat> getLogStreamStat(Long obTenantId) {
        return null;
    }

    public void upgradeDataVersion(String tenantName) {

    }

    /**
     * Returns 1 whatever the tenant or target version.
     */
    public int countUpgradeDataVersionEvent(Long obTenantId, String tarVersion) {
        return 1;
    }

    @Override
    public void createServiceName(String tenantName, String serviceName) {

    }

    @Override
    public void deleteServiceName(String tenantName, String serviceName) {

    }

    @Override
    public void startServiceName(String tenantName, String serviceName) {

    }

    @Override
    public void stopServiceName(String tenantName, String serviceName) {

    }

    /**
     * Always returns the same three rows whatever obTenantId is passed. Each row is stamped with
     * tenant id 1001. The first two rows share a server address and port but differ in zone and
     * resource type.
     */
    public List<TenantResourceLimit> getTenantResourceLimit(Long obTenantId) {
        List<TenantResourceLimit> mockData = new ArrayList<>();
        mockData.add(createTenantResourceLimit("192.168.1.1", 10500, "ZoneA", TenantResourceType.LS.name(),
                400L, 800L, 200L, 1200L, "Physical"));
        mockData.add(createTenantResourceLimit("192.168.1.1", 10500, "ZoneB", TenantResourceType.TABLET.name(),
                300L, 600L, 150L, 950L, "ConfigItem"));
        mockData.add(createTenantResourceLimit("192.168.1.3", 10700, "ZoneA", TenantResourceType.LS.name(),
                500L, 700L, 250L, 1100L, "Physical"));
        return mockData;
    }

    public void importSrsInfoForTenant(String tenantName) {

    }

    public void importTimezoneInfoForTenant(String tenantName) {

    }

    /**
     * The tablespace, keystore, backup storage, clog position and snapshot methods all return
     * null.
     */
    public ObTablespace getTablespace(Long obTenantId, String tablespaceName) {
        return null;
    }

    public List<ObTablespace> listEncryptedTablespace(Long obTenantId) {
        return null;
    }

    @Override
    public ObKeystore getKeystore(Long obTenantId) {
        return null;
    }

    public BackupStorageInfo getLogBackupStorageInfo(Long obTenantId) {
        return null;
    }

    public TenantClogAvailablePosition getClogAvailablePosition(Long obTenantId) {
        return null;
    }

    public Long getSnapshotScn(Long obTenantId, Long targetClogScn) {
        return null;
    }

    /**
     * Returns a map holding only tenant 1 whatever ids are requested, so looking up other ids
     * gives null. Map.of is immutable.
     */
    public Map<Long, RestoreDataMode> getRestoreDataModeMap(List<Long> obTenantIds) {
        return Map.of(1L, RestoreDataMode.NORMAL);
    }

    @Override
    public void modifyProtectionMode(String tenantName, TenantProtectionMode protectionMode) {

    }

    @Override
    public void modifySyncStandbyDest(String tenantName, ModifySyncStandbyDestInput input) {

    }

    @Override
    public void resetSyncStandbyDest(String tenantName) {

    }

    @Override
    public List<LogStreamLeaderCount> getLs1LeaderCount() {
        // Both leader-count methods return an immutable empty list.
        return List.of();
    }

    @Override
    public List<LogStreamLeaderCount> getLsLeaderCount() {
        return List.of();
    }

    /**
     * Builds one resource-limit row from the given values, with the tenant id fixed at 1001.
     */
    private TenantResourceLimit createTenantResourceLimit(
            String svrIp, int svrPort, String zone,
            String resourceName, Long currentUtilization, Long maxUtilization,
            Long reservedValue, Long limitValue, String effectiveLimitType) {
        TenantResourceLimit tenantResourceLimit = new TenantResourceLimit();
        tenantResourceLimit.setSvrIp(svrIp);
        tenantResourceLimit.setSvrPort(svrPort);
        tenantResourceLimit.setTenantId(1001L);
        tenantResourceLimit.setZone(zone);
        tenantResourceLimit.setResourceName(resourceName);
        tenantResourceLimit.setCurrentUtilization(currentUtilization);
        tenantResourceLimit.setMaxUtilization(maxUtilization);
        tenantResourceLimit.setReservedValue(reservedValue);
        tenantResourceLimit.setLimitValue(limitValue);
        tenantResourceLimit.setEffectiveLimitType(effectiveLimitType);
        return tenantResourceLimit;
    }
}
