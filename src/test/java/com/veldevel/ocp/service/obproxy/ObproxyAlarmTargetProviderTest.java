/*
 * Saves an obproxy cluster with one server and refreshes the alarm targets. It checks the cluster
 * under the CLUSTER scope and the server under both the OBPROXY HOST scope and the LOG OBPROXYLOG
 * scope. Both rows are deleted in finally, and a second refresh must drop the cluster from the
 * targets.
 */
package com.veldevel.ocp.service.obproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ObproxyAlarmTargetProviderTest {

    @Autowired
    private AlarmTargetService alarmTargetService;

    @Autowired
    private ObproxyClusterRepository clusterRepository;

    @Autowired
    private ObproxyServerRepository serverRepository;

    @Test
    void proxyClustersAndTheirProxiesAreAnsweredAsAlarmTargets() {
        ObproxyClusterEntity cluster = new ObproxyClusterEntity();
        cluster.setName("alarm-target-test-" + System.nanoTime());
        // The saved entity is kept because it carries the generated id used for every lookup
        // below.
        cluster = clusterRepository.saveAndFlush(cluster);
        Long clusterId = cluster.getId();
        ObproxyServerEntity server = new ObproxyServerEntity();
        server.setCluster(cluster);
        server.setHostId(7001L);
        server.setIp("10.0.0.71");
        server.setSqlPort(2883);
        server = serverRepository.saveAndFlush(server);
        try {
            alarmTargetService.refresh();

            AlarmTargetInstance clusterTarget = find(alarmTargetService.getAlarmTarget(OcpAppType.OBPROXY,
                    OcpAlarmScope.CLUSTER), clusterId);
            assertEquals(cluster.getName(), clusterTarget.getCluster().getName());
            for (AlarmTarget hostTarget : new AlarmTarget[] {
                    alarmTargetService.getAlarmTarget(OcpAppType.OBPROXY, OcpAlarmScope.HOST),
                    alarmTargetService.getAlarmTarget(OcpAppType.LOG, OcpAlarmScope.OBPROXYLOG)}) {
                AlarmTargetInstance.AlarmTargetHost host = find(hostTarget, clusterId).getHosts().get(0);
                // The host target's id carries the host id 7001 and its hostId carries the server
                // row's id; these assertions pin that mapping.
                assertEquals(7001L, host.getId());
                assertEquals(server.getId(), host.getHostId());
                assertEquals("10.0.0.71", host.getHostIp());
            }
        } finally {
            // The server, which references the cluster, is deleted before the cluster.
            serverRepository.delete(server);
            clusterRepository.deleteById(clusterId);
        }
        // This runs only when the assertions above passed, since it sits outside finally.
        alarmTargetService.refresh();
        assertTrue(alarmTargetService.getAlarmTarget(OcpAppType.OBPROXY, OcpAlarmScope.CLUSTER).getIncludeTargets()
                .stream().noneMatch(t -> clusterId.equals(t.getCluster().getClusterId())));
    }

    private static AlarmTargetInstance find(AlarmTarget target, Long clusterId) {
        return target.getIncludeTargets().stream()
                .filter(t -> clusterId.equals(t.getCluster().getClusterId()))
                .findFirst().orElseThrow();
    }
}
