/*
 * Exercises adding a zone named zone2 to a fixture cluster, stopping and starting it, and then
 * deleting it. It does this by submitting three manual task chains that all share one Context.
 * Each chain is awaited until it ends. The result is then checked in two places: the metadata
 * store, through ClusterDaoManager, and the live cluster's zone list, read by the zones helper.
 * The chains run in order because the stop/start and delete chains act on the zone2 that the add
 * chain created.
 */
package com.veldevel.ocp.service.task.business.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.compute.host.RegionService;
import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ZoneTasksTest {

    @Autowired
    private ObClusterFixture fixture;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private RegionService regionService;
    @Autowired
    private IdcService idcService;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Test
    void aZoneIsAddedStoppedStartedGivenItsIdcAndDeleted() {
        // The later map check expects a zone1 with no IDC beside zone2, so that zone1 must come
        // from this fixture cluster; the test itself never creates it.
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        // createRegionIfAbsent lets repeated runs reuse the same HANGZHOU region instead of
        // creating another.
        Region region = regionService.createRegionIfAbsent(CreateRegionRequest.builder().name("HANGZHOU").build());
        // The nanoTime suffix gives each run a fresh IDC name, so the IDC value asserted for zone2
        // can only have been set by this run.
        String idcName = "idc" + System.nanoTime();
        idcService.createIdc(CreateIdcRequest.builder().name(idcName).regionId(region.getId()).build());
        ObZoneEntity zone = new ObZoneEntity();
        zone.setCluster(cluster);
        zone.setName("zone2");
        // The row is saved as STARTING; the later check for RUNNING shows that the add chain's
        // status task moved it on.
        zone.setStatus(ObZoneStatus.STARTING);
        clusterDaoManager.save(zone);

        // This one Context is passed unchanged to all three submissions, so every chain targets
        // the same cluster and zone2.
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.put(ContextKey.CLUSTER_NAME, cluster.getName());
        context.put(ContextKey.ZONE_NAME, "zone2");
        context.putList(ContextKey.ZONE_NAMES, List.of("zone2"));
        // The region and IDC are keyed per zone name through static helpers on the task classes,
        // so each zone can carry its own values.
        context.put(AddObZoneTask.zoneRegionKey("zone2"), "HANGZHOU");
        context.put(SetZoneIdcInfoTask.zoneIdcKey("zone2"), idcName);
        // andThen chains the tasks in the order written; the id of the submitted instance is what
        // waitForEnd polls.
        long add = taskInstanceManager.submitManualTask(new TemplateBuilder().name("add zone")
                .andThen(new PrepareAddObZoneTask())
                .andThen(new AddObZoneTask())
                .andThen(new SetZoneIdcInfoTask())
                .andThen(new UpdateObZoneStatusTask()).build(), context).getId();
        // waitForEnd is given a limit of 60 here, and the chain must end SUCCESSFUL within it.
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, add, 60).getStatus());
        assertEquals(ObZoneStatus.RUNNING, clusterDaoManager.nullSafeGetZone(cluster.getId(), "zone2").getStatus());
        // Map.of equality requires exactly these two zones; zone1 has no IDC, so zones() maps it
        // to an empty string.
        assertEquals(Map.of("zone1", "", "zone2", idcName), zones(cluster));

        // Stop and start run as one chain, each followed by its own status update, so the zone's
        // status should end where it began.
        long stopStart = taskInstanceManager.submitManualTask(new TemplateBuilder().name("stop and start zone")
                .andThen(new PrepareStopObZoneTask())
                .andThen(new StopObZoneTask())
                .andThen(new UpdateObZoneStatusTask())
                .andThen(new PrepareStartObZoneTask())
                .andThen(new StartObZoneTask())
                .andThen(new UpdateObZoneStatusTask()).build(), context).getId();
        // A longer limit of 90 is used because this chain holds six tasks.
        assertEquals(TaskState.SUCCESSFUL,
                ObClusterFixture.waitForEnd(taskInstanceManager, stopStart, 90).getStatus());
        assertEquals(ObZoneStatus.RUNNING, clusterDaoManager.nullSafeGetZone(cluster.getId(), "zone2").getStatus());

        long delete = taskInstanceManager.submitManualTask(new TemplateBuilder().name("delete zone")
                .andThen(new PrepareDeleteObZoneTask())
                .andThen(new DeleteObZoneTask())
                .andThen(new DeleteObZoneInfoTask()).build(), context).getId();
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, delete, 60).getStatus());
        // The zone row must be gone from the metadata store.
        assertTrue(clusterDaoManager.findAllByClusterId(cluster.getId()).stream()
                .noneMatch(z -> z.getName().equals("zone2")));
        // The zone must also be gone from the live cluster, leaving only the fixture's zone1.
        assertEquals(Set.of("zone1"), zones(cluster).keySet());
    }

    /**
     * The cluster's zones with their IDCs.
     */
    private Map<String, String> zones(ObClusterEntity cluster) {
        // Collectors.toMap throws on a null value, so a missing IDC becomes an empty string; a
        // zone name listed twice would also make toMap throw.
        return systemObOperatorFactory.createClusterOperator(cluster.getId()).listZones().stream()
                .collect(Collectors.toMap(ObZone::getZone, z -> Objects.toString(z.getIdc(), "")));
    }
}
