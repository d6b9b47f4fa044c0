// Stand-in for the SDK's tenant operator: MockClusterTenantOperator, plus service names kept on its in-memory tenants.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.ServiceNameStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantServiceName;

/**
 * A tenant has at most one service name; one created is started.
 */
public class MockServiceNameTenantOperator extends MockClusterTenantOperator {

    public MockServiceNameTenantOperator(String clusterKey) {
        super(clusterKey);
    }

    @Override
    public void createServiceName(String tenantName, String serviceName) {
        ObTenant tenant = getTenant(tenantName);
        if (tenant.getServiceName() != null) {
            throw new IllegalStateException("tenant " + tenantName + " has a service name already");
        }
        TenantServiceName name = new TenantServiceName();
        name.setServiceName(serviceName);
        name.setServiceStatus(ServiceNameStatus.STARTED);
        tenant.setServiceName(name);
    }

    @Override
    public void startServiceName(String tenantName, String serviceName) {
        named(tenantName, serviceName).setServiceStatus(ServiceNameStatus.STARTED);
    }

    @Override
    public void stopServiceName(String tenantName, String serviceName) {
        named(tenantName, serviceName).setServiceStatus(ServiceNameStatus.STOPPED);
    }

    /**
     * Only a stopped service name can be deleted.
     */
    @Override
    public void deleteServiceName(String tenantName, String serviceName) {
        TenantServiceName name = named(tenantName, serviceName);
        if (name.getServiceStatus().isStarted()) {
            throw new IllegalStateException("service name " + serviceName + " is not stopped");
        }
        getTenant(tenantName).setServiceName(null);
    }

    private TenantServiceName named(String tenantName, String serviceName) {
        TenantServiceName name = getTenant(tenantName).getServiceName();
        if (name == null || !name.getServiceName().equalsIgnoreCase(serviceName)) {
            throw new IllegalStateException("tenant " + tenantName + " has no service name " + serviceName);
        }
        return name;
    }
}
