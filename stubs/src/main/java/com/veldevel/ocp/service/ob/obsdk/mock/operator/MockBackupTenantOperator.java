// Stand-in for the SDK's tenant operator: MockServiceNameTenantOperator, plus the log backup state of its tenants from MockBackupClusters, and the log restore of its standby tenants.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.backup.core.obsdk.mock.MockBackupClusters;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.List;
import java.util.Optional;

/**
 * Tenants of one cluster (by name and cluster id); a tenant's log backup (kept by cluster name) is
 * doing once started, and an unknown tenant has none.
 */
public class MockBackupTenantOperator extends MockServiceNameTenantOperator {

    private final String clusterName;

    public MockBackupTenantOperator(String clusterKey, String clusterName) {
        super(clusterKey);
        this.clusterName = clusterName;
    }

    /**
     * A standby tenant restores its primary's log on its one log stream at once, with no gap; a
     * primary tenant restores none.
     */
    @Override
    public List<ObLsLogRestoreStatus> getLogRestoreStatus(Long obTenantId) {
        if (getTenant(obTenantId).getTenantRole() != TenantRole.STANDBY) {
            return List.of();
        }
        ObLsLogRestoreStatus status = new ObLsLogRestoreStatus();
        status.setLsId(1L);
        status.setSyncStatus(ObLsLogRestoreStatus.SyncStatus.NORMAL);
        return List.of(status);
    }

    @Override
    public Optional<ObLogBackupTask> getDoingLogBackupTask(Long obTenantId) {
        return listTenant().stream().filter(t -> t.getTenantId().equals(obTenantId)).findFirst()
                .filter(t -> MockBackupClusters.tenant(clusterName, t.getTenantName()).isLogBackupDoing())
                .map(t -> new ObLogBackupTask());
    }
}
