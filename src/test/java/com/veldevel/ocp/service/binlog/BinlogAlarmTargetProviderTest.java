/*
 * Checks that binlog clusters and their servers appear among the alarm targets. The test saves a
 * cluster and one server, refreshes the alarm target service, and then looks the cluster up by id
 * in the BINLOG targets at CLUSTER scope and at HOST scope. It checks the cluster's name and the
 * first host listed against the saved rows.
 */
package com.veldevel.ocp.service.binlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogClusterRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogServerRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class BinlogAlarmTargetProviderTest {

    @Autowired
    private AlarmTargetService alarmTargetService;
    @Autowired
    private BinlogClusterRepository clusterRepository;
    @Autowired
    private BinlogServerRepository serverRepository;

    @Test
    void binlogClustersAndTheirServersAreAnsweredAsAlarmTargets() {
        BinlogClusterEntity cluster = new BinlogClusterEntity();
        // The nanoTime suffix keeps the cluster name distinct across runs against the same
        // database.
        cluster.setName("binlog-target-" + System.nanoTime());
        // Both rows are flushed at once, so they are in the database before refresh is called.
        cluster = clusterRepository.saveAndFlush(cluster);
        BinlogServerEntity server = new BinlogServerEntity();
        server.setCluster(cluster);
        // The host id 8001 is compared later against the target host's id.
        server.setHostId(8001L);
        server.setPort(2983);
        server = serverRepository.saveAndFlush(server);
        // The test expects getAlarmTarget to include the new cluster once refresh has run after
        // the saves.
        alarmTargetService.refresh();

        AlarmTargetInstance clusterTarget =
                find(alarmTargetService.getAlarmTarget(OcpAppType.BINLOG, OcpAlarmScope.CLUSTER), cluster.getId());
        assertEquals(cluster.getName(), clusterTarget.getCluster().getName());
        AlarmTargetInstance.AlarmTargetHost host =
                find(alarmTargetService.getAlarmTarget(OcpAppType.BINLOG, OcpAlarmScope.HOST), cluster.getId())
                        .getHosts().get(0);
        assertEquals(8001L, host.getId());
        assertEquals(server.getId(), host.getHostId());
    }

    /**
     * Returns the first included target whose cluster id equals clusterId. orElseThrow fails the
     * test with NoSuchElementException when the cluster is missing; equals is called on the
     * argument, so a target with a null cluster id is simply skipped.
     */
    private static AlarmTargetInstance find(AlarmTarget target, Long clusterId) {
        return target.getIncludeTargets().stream()
                .filter(t -> clusterId.equals(t.getCluster().getClusterId()))
                .findFirst().orElseThrow();
    }
}
