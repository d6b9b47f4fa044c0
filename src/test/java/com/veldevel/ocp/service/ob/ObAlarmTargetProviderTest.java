/*
 * Seeds a cluster with one server and a tenant through a fixture and calls refresh on the alarm
 * target service. It then picks the target for that cluster, by cluster id, from the included
 * targets of an app type and scope. The first test checks the tenant, host and log scopes and the
 * tenant-to-IP map built by the provider. The second changes the tenant's locality before the
 * refresh and checks that the cluster is still a cluster-scope target. In both tests refresh runs
 * after the seeding and before any lookup.
 */
package com.veldevel.ocp.service.ob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.RelatedTenantIP;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ObAlarmTargetProviderTest {

    @Autowired
    private ObClusterFixture fixture;
    @Autowired
    private AlarmTargetService alarmTargetService;
    @Autowired
    private ObAlarmTargetProvider provider;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Test
    void tenantsAndServersOfAClusterAreAnsweredAsAlarmTargets() {
        ObServerEntity server = fixture.saveClusterWithServer();
        ObClusterEntity cluster = server.getCluster();
        // The nanoTime suffix keeps tenant names unique across runs against the same metadb.
        ObTenantEntity tenant = fixture.saveTenant(cluster, "t" + System.nanoTime());

        alarmTargetService.refresh();

        AlarmTargetInstance tenants = find(OcpAppType.OCEANBASE, OcpAlarmScope.TENANT, cluster.getId());
        // The filter keeps only this tenant's id, so the assertion passes exactly when that id
        // appears once.
        assertEquals(List.of(tenant.getId()), tenants.getTenants().stream()
                .map(AlarmTargetInstance.AlarmTargetTenant::getTenantId)
                .filter(id -> id.equals(tenant.getId())).collect(Collectors.toList()));
        for (OcpAppType appType : new OcpAppType[] {OcpAppType.OCEANBASE, OcpAppType.LOG}) {
            // OCEANBASE is paired with the HOST scope and LOG with OCEANBASELOG; both are expected
            // to list the server's IP first.
            OcpAlarmScope scope = appType == OcpAppType.LOG ? OcpAlarmScope.OCEANBASELOG : OcpAlarmScope.HOST;
            assertEquals(server.getIp(), find(appType, scope, cluster.getId()).getHosts().get(0).getHostIp());
        }

        // Only this cluster's tenants, taken from the authorized list, are passed to the provider.
        List<Tenant> ofCluster = tenantService.listAllTenantWithAuth().stream()
                .filter(t -> t.getClusterId().equals(cluster.getId())).collect(Collectors.toList());
        RelatedTenantIP related = provider.buildRelatedTenantIP(clusterService.getClusterInfo(cluster.getId()),
                ofCluster);
        // The map is keyed by tenant name; with one server in the cluster the tenant maps to that
        // single IP.
        assertEquals(List.of(server.getIp()), related.getTenant2Ips().get(tenant.getName()));
    }

    @Test
    void aTenantOnAZoneTheClusterLacksLeavesTheClusterAnAlarmTarget() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        ObTenantEntity tenant = fixture.saveTenant(cluster, "t" + System.nanoTime());
        // The locality names zone1 and zone2, and the tenant is saved again so that the refresh
        // sees the new value.
        tenant.setLocality("FULL{1}@zone1,FULL{1}@zone2");
        tenantDaoManager.saveTenant(tenant);

        alarmTargetService.refresh();

        assertEquals(cluster.getName(), find(OcpAppType.OCEANBASE, OcpAlarmScope.CLUSTER, cluster.getId())
                .getCluster().getName());
    }

    /**
     * Returns the first included target whose cluster id matches; orElseThrow fails the test with
     * NoSuchElementException when none does.
     */
    private AlarmTargetInstance find(OcpAppType appType, OcpAlarmScope scope, Long clusterId) {
        return alarmTargetService.getAlarmTarget(appType, scope).getIncludeTargets().stream()
                .filter(t -> clusterId.equals(t.getCluster().getClusterId()))
                .findFirst().orElseThrow();
    }
}
