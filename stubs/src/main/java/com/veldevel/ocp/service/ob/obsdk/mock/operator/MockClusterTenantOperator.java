// Stand-in for the SDK's tenant operator: the first commit's MockTenantOperator, with each cluster's tenants kept in memory: its sys tenant and the tenants created in it (a standby one as STANDBY); a tenant it lacks is refused.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.obsdk.enums.CompatibilityMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.CloneTenantInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.CreateStandbyTenantInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.CreateTenantInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.RestoreDataMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Tenants are built as MockTenantOperator builds them (ids from its counter) and kept with their
 * cluster (by name and cluster id, MockTopologyClusterOperator.key). The sys tenant (id 1, primary
 * zone RANDOM) has a full replica in every zone of the cluster. A standby tenant has the STANDBY role;
 * a tenant the cluster lacks is refused.
 */
public class MockClusterTenantOperator extends MockTenantOperator {

    private static final Map<String, List<ObTenant>> TENANTS = new ConcurrentHashMap<>();

    private final String clusterKey;

    public MockClusterTenantOperator(String clusterKey) {
        this.clusterKey = clusterKey;
    }

    private List<ObTenant> tenants() {
        List<ObTenant> tenants = TENANTS.computeIfAbsent(clusterKey, k -> {
            ObTenant sys = new ObTenant();
            sys.setTenantId(1L);
            sys.setTenantName("sys");
            sys.setPrimaryZone("RANDOM");
            sys.setArbitrationServiceStatus(TenantArbitrationStatus.DISABLED);
            sys.setLocked(false);
            sys.setTenantRole(TenantRole.PRIMARY);
            sys.setReadOnly(false);
            sys.setCompatibilityMode(CompatibilityMode.MYSQL.name());
            sys.setRestoreDataMode(RestoreDataMode.NORMAL);
            return new CopyOnWriteArrayList<>(List.of(sys));
        });
        tenants.get(0).setLocality(MockTopologyClusterOperator.zoneNames(clusterKey).stream()
                .map(zone -> "FULL{1}@" + zone).collect(Collectors.joining(",")));
        return tenants;
    }

    /**
     * Moves a tenant MockTenantOperator built into this cluster.
     */
    private ObTenant own(ObTenant tenant) {
        super.listTenant().remove(tenant);
        tenants().add(tenant);
        return tenant;
    }

    @Override
    public ObTenant createTenant(CreateTenantInput input) {
        return own(super.createTenant(input));
    }

    @Override
    public ObTenant cloneTenant(CloneTenantInput input) {
        return own(super.cloneTenant(input));
    }

    @Override
    public ObTenant createStandbyTenant(CreateStandbyTenantInput input) {
        ObTenant tenant = own(super.createStandbyTenant(input));
        tenant.setTenantRole(TenantRole.STANDBY);
        return tenant;
    }

    @Override
    public List<ObTenant> listTenant() {
        return tenants();
    }

    @Override
    public List<ObTenant> listTenantBasic() {
        return tenants();
    }

    @Override
    public ObTenant getTenant(Long obTenantId) {
        return tenants().stream().filter(tenant -> tenant.getTenantId().equals(obTenantId)).findFirst()
                .orElseThrow(() -> new EmptyResultDataAccessException(1));
    }

    @Override
    public ObTenant getTenant(String tenantName) {
        return tenants().stream().filter(tenant -> tenant.getTenantName().equals(tenantName)).findFirst()
                .orElseThrow(() -> new EmptyResultDataAccessException(1));
    }

    @Override
    public void deleteTenant(String tenantName) {
        tenants().removeIf(tenant -> tenant.getTenantName().equals(tenantName));
    }

    @Override
    public void lockTenant(String tenantName) {
        named(tenantName, tenant -> tenant.setLocked(true));
    }

    @Override
    public void unlockTenant(String tenantName) {
        named(tenantName, tenant -> tenant.setLocked(false));
    }

    @Override
    public void modifyPrimaryZone(String tenantName, String primaryZone) {
        named(tenantName, tenant -> tenant.setPrimaryZone(primaryZone));
    }

    @Override
    public void modifyLocality(String tenantName, String locality) {
        named(tenantName, tenant -> tenant.setLocality(locality));
    }

    private void named(String tenantName, Consumer<ObTenant> change) {
        change.accept(getTenant(tenantName));
    }
}
