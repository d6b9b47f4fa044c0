/*
 * Builds a BackupObOperator for a cluster. The cluster's sys tenant is described as an unsaved
 * ObTenantEntity in MySQL mode, and that entity goes to ConnectPropertiesBuilder together with the
 * MySQL super user.
 */
package com.veldevel.ocp.backup;

import com.veldevel.backup.core.obsdk.operator.BackupObOperator;
import com.veldevel.backup.core.obsdk.operator.BackupObOperators;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.ConnectPropertiesBuilder;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Backup operators for the work users ask for: connected to a cluster's sys tenant as its super
 * user.
 */
@Component("loginUserBackupObOperatorFactory")
@RequiredArgsConstructor
public class BackupObOperatorFactory {

    private final ClusterDaoManager clusterDaoManager;
    private final ConnectPropertiesBuilder connectPropertiesBuilder;

    public BackupObOperator createBackupObOperator(Long clusterId) {
        // The entity holds only the name, mode and cluster needed to build connect properties. It
        // is never saved here.
        ObTenantEntity sys = new ObTenantEntity();
        sys.setName("sys");
        sys.setMode(TenantMode.MYSQL);
        // The cluster comes from the metadb by id; the sys tenant's connection is built from this
        // cluster.
        sys.setObCluster(clusterDaoManager.nullSafeGetCluster(clusterId));
        return BackupObOperators.newBackupObOperator(
                connectPropertiesBuilder.buildConnectProperties(sys, TenantMode.MYSQL.getSuperUser(), null));
    }
}
