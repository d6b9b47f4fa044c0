// Stand-in for the SDK's tenant operator: MockServiceNameTenantOperator, plus the log backup state of its tenants from MockBackupClusters.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.backup.core.obsdk.mock.MockBackupClusters;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;

import java.util.Optional;

/**
 * Tenants of one cluster (by name); a tenant's log backup is doing once started, and an unknown
 * tenant has none.
 */
public class MockBackupTenantOperator extends MockServiceNameTenantOperator {

    private final String clusterName;

    public MockBackupTenantOperator(String clusterName) {
        super(clusterName);
        this.clusterName = clusterName;
    }

    @Override
    public Optional<ObLogBackupTask> getDoingLogBackupTask(Long obTenantId) {
        return listTenant().stream().filter(t -> t.getTenantId().equals(obTenantId)).findFirst()
                .filter(t -> MockBackupClusters.tenant(clusterName, t.getTenantName()).isLogBackupDoing())
                .map(t -> new ObLogBackupTask());
    }
}
