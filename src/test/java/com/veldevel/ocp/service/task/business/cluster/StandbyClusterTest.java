/*
 * Drives primary and standby role changes through their task flows and checks both the metadb type
 * of each cluster and the role that the cluster itself reports. Primary and standby rows share one
 * name and differ by their cluster ids 1 and 2; each is made reachable by ReachableCluster. The
 * standby is bootstrapped against the primary, then the test switches over and back, fails over
 * once the old primary's observer is stopped, and finally disconnects a third standby into a
 * primary. The run and state helpers chain the given subtasks in argument order and wait for the
 * end; type reads the metadb row while role asks the cluster, and the assertions expect the two to
 * agree.
 */
package com.veldevel.ocp.service.task.business.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

@SpringBootTest
class StandbyClusterTest {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private VpcRepository vpcRepository;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private RegionRepository regionRepository;

    @Autowired
    private IdcService idcService;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private ClusterHostOperationService clusterHostOperationService;

    @Autowired
    private HostOperationService hostOperationService;

    @Test
    void aStandbyIsSwitchedOverAndBackFailedOverAndDisconnected() {
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        // All three clusters get this one name; only their cluster ids 1, 2 and 3 tell them apart.
        String name = "sb" + System.nanoTime();
        ObClusterEntity primary = saveCluster(vpc, name, 1L, ObClusterType.PRIMARY);
        ObClusterEntity standby = saveCluster(vpc, name, 2L, ObClusterType.STANDBY);
        bootstrapAsStandby(standby, primary);
        assertEquals("STANDBY", role(standby));

        // Afterwards the metadb types and the reported roles must both have swapped; the second
        // call, with its arguments reversed, swaps them back.
        switchover(primary, standby);
        assertEquals(ObClusterType.STANDBY, type(primary));
        assertEquals(ObClusterType.PRIMARY, type(standby));
        assertEquals("STANDBY", role(primary));
        assertEquals("PRIMARY", role(standby));
        // A switchover has to leave the clusters RUNNING again.
        assertEquals(ObClusterStatus.RUNNING, clusterDaoManager.nullSafeGetCluster(primary.getId()).getStatus());
        switchover(standby, primary);
        assertEquals(ObClusterType.PRIMARY, type(primary));
        assertEquals(ObClusterType.STANDBY, type(standby));

        // Each cluster has the single server created by prepare, so the first list entry is that
        // server.
        Server oldPrimary = clusterService.getServerList(primary.getId()).get(0);
        Server ownServer = clusterService.getServerList(standby.getId()).get(0);
        // While the old primary's observer runs, the failover check has to fail.
        startObserver(primary, oldPrimary);
        assertEquals(TaskState.FAILED, state("failover check", failover(primary, standby),
                new FailoverToPrimaryCheckTask()));
        // Stops the old primary and starts the standby's own observer, so that the same check
        // followed by the failover succeeds.
        hostOperationService.forceStopProcessByName(oldPrimary.getHostId(), "observer");
        startObserver(standby, ownServer);
        // failover builds a fresh context for every run.
        run("failover", failover(primary, standby), new FailoverToPrimaryCheckTask(), new FailoverToPrimaryTask(),
                new UpdateObClusterRoleTask());
        assertEquals(ObClusterType.PRIMARY, type(standby));
        assertEquals("PRIMARY", role(standby));
        // Once restarted, the old primary is expected to report the STANDBY role.
        startObserver(primary, oldPrimary);
        assertEquals("STANDBY", role(primary));
        // Stops the new primary's observer at the end of the scenario.
        hostOperationService.forceStopProcessByName(ownServer.getHostId(), "observer");

        // A third standby with cluster id 3 is disconnected and made a primary, renamed to the
        // shared name plus "x".
        ObClusterEntity another = saveCluster(vpc, name, 3L, ObClusterType.STANDBY);
        Context disconnect = new Context();
        disconnect.put(ContextKey.CLUSTER_ID, another.getId());
        disconnect.put(ContextKey.CLUSTER_NAME, name);
        disconnect.put(ContextKey.OB_CLUSTER_ID, another.getObClusterId());
        disconnect.put(ContextKey.DISCONNECT_NEW_CLUSTER_NAME, name + "x");
        disconnect.put(ContextKey.TARGET_CLUSTER_TYPE, ObClusterType.PRIMARY.toString());
        run("disconnect", disconnect, new PrepareDisconnectStandbyClusterTask(), new DisconnectStandbyClusterTask(),
                new UpdateObClusterRoleTask());
        // Only the metadb type of the disconnected cluster is checked.
        assertEquals(ObClusterType.PRIMARY, type(another));
    }

    /**
     * The primary becomes standby and the standby primary; both are RUNNING again at the end.
     */
    private void switchover(ObClusterEntity primary, ObClusterEntity standby) {
        // The flow keys are the primary and standby ids, the list of both ids as strings, and
        // RUNNING as the target status.
        Context context = new Context();
        context.put(ContextKey.PRIMARY_CLUSTER_ID, primary.getId());
        context.put(ContextKey.STANDBY_CLUSTER_ID, standby.getId());
        context.putList(ContextKey.CLUSTER_IDS, List.of(String.valueOf(primary.getId()),
                String.valueOf(standby.getId())));
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        // Steps run in this order: prepare, old primary to standby, check, standby to primary,
        // status update.
        run("switchover", context, new SwitchoverPrepareTask(), new SwitchoverToStandbyTask(),
                new SwitchoverToPrimaryCheckTask(), new SwitchoverToPrimaryTask(), new BatchUpdateObClusterStatusTask());
        // The swapped types are then written to metadb through two separate
        // UpdateObClusterRoleTask runs; type() reads those rows.
        setType(primary, ObClusterType.STANDBY);
        setType(standby, ObClusterType.PRIMARY);
    }

    /**
     * Bootstraps the cluster on its server's host as a standby of the primary.
     */
    private void bootstrapAsStandby(ObClusterEntity standby, ObClusterEntity primary) {
        // The version is set and saved before the bootstrap, which runs with this cluster's id.
        standby.setObVersion("4.2.1.0");
        clusterDaoManager.save(standby);
        // Bootstraps on the host of the server that prepare gave this cluster.
        ObServerEntity server = clusterDaoManager.nullSafeGetCluster(standby.getId()).getServers().get(0);
        String hostId = String.valueOf(server.getHostId());
        RegionEntity region = new RegionEntity();
        region.setName("region" + System.nanoTime());
        CreateIdcRequest idc = new CreateIdcRequest();
        idc.setName("idc" + System.nanoTime());
        idc.setRegionId(regionRepository.save(region).getId());
        idcService.createIdc(idc);
        ClusterAttributes attributes = ObClusterFixture.attributes();
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, standby.getId());
        context.put(ContextKey.CLUSTER_NAME, standby.getName());
        context.put(ContextKey.CLUSTER_TYPE, ObClusterType.STANDBY.toString());
        context.put(ContextKey.PRIMARY_OB_CLUSTER_ID, primary.getObClusterId());
        // The primary's rootservice is given as ip:2882:2881, the same two ports prepare uses for
        // every server.
        context.put(ContextKey.PRIMARY_RS_INFO, "127.0.0.1:2882:2881");
        ClusterAttributesHelper.putAttributesInContext(context, attributes);
        context.putList(ContextKey.HOST_IDS, List.of(hostId));
        context.putList(ContextKey.ROOT_SERVERS, List.of(hostId));
        context.putList(ContextKey.ZONE_NAMES, List.of("zone1"));
        // A single zone, zone1, with one host that is also the only root server.
        context.putList(BootStrapObTask.hostIdsKey("zone1"), List.of(hostId));
        context.put(BootStrapObTask.idcKey("zone1"), idc.getName());
        // Reuses the bootstrap without pauses from CreateClusterFlowTest as the only subtask.
        run("bootstrap standby", context, new CreateClusterFlowTest.QuickBootStrapObTask());
    }

    /**
     * Asks the cluster itself for its role, for example "PRIMARY" or "STANDBY", through the
     * credential that prepare stored.
     */
    private String role(ObClusterEntity cluster) {
        return userObOperatorFactory.createClusterOperator(cluster.getId()).getCluster().getClusterRole();
    }

    /**
     * Writes the given type to the cluster's metadb row by running UpdateObClusterRoleTask on its
     * own, and expects that run to succeed.
     */
    private void setType(ObClusterEntity cluster, ObClusterType type) {
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.put(ContextKey.TARGET_CLUSTER_TYPE, type.toString());
        run("update role", context, new UpdateObClusterRoleTask());
    }

    /**
     * CLUSTER_ID is the standby, the cluster that is to become primary; PRIMARY_CLUSTER_ID is the
     * current primary.
     */
    private Context failover(ObClusterEntity primary, ObClusterEntity standby) {
        Context failover = new Context();
        failover.put(ContextKey.CLUSTER_ID, standby.getId());
        failover.put(ContextKey.PRIMARY_CLUSTER_ID, primary.getId());
        failover.put(ContextKey.TARGET_CLUSTER_TYPE, ObClusterType.PRIMARY.toString());
        return failover;
    }

    /**
     * Starts an observer for the given server row on its host with that row's ip and ports;
     * install and run path are /home/admin/ob, a different path from the one prepare uses.
     */
    private void startObserver(ObClusterEntity cluster, Server server) {
        clusterHostOperationService.startObServerProcess(server.getHostId(), cluster,
                ObPath.builder().installPath("/home/admin/ob").runPath("/home/admin/ob").build(), "admin",
                StartObServerProcessParam.builder().serverIp(server.getIp()).sqlPort(server.getSqlPort())
                        .svrPort(server.getPort()).zoneName("zone1").build(), ObServerStartupMode.NORMAL);
    }

    /**
     * Fails the test, with the task name as message, unless the run ends SUCCESSFUL.
     */
    private void run(String name, Context context, Subtask... subtasks) {
        assertEquals(TaskState.SUCCESSFUL, state(name, context, subtasks), name);
    }

    /**
     * Chains the subtasks in argument order, submits them with the context and returns the
     * terminal state without asserting it, so callers can expect FAILED.
     */
    private TaskState state(String name, Context context, Subtask... subtasks) {
        TemplateBuilder builder = new TemplateBuilder().name(name);
        for (Subtask subtask : subtasks) {
            builder.andThen(subtask);
        }
        long taskId = taskInstanceManager.submitManualTask(builder.build(), context).getId();
        return TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus();
    }

    /**
     * Reads the type from the metadb row, not from the cluster.
     */
    private ObClusterType type(ObClusterEntity cluster) {
        return clusterDaoManager.nullSafeGetCluster(cluster.getId()).getType();
    }

    /**
     * Saves a RUNNING cluster of the given type and id in the VPC and makes it reachable; prepare
     * needs the id that the save assigns.
     */
    private ObClusterEntity saveCluster(VpcEntity vpc, String name, Long obClusterId, ObClusterType type) {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName(name);
        cluster.setObClusterId(obClusterId);
        cluster.setType(type);
        cluster.setStatus(ObClusterStatus.RUNNING);
        cluster.setVpc(vpc);
        clusterDaoManager.save(cluster);
        ReachableCluster.prepare(clusterDaoManager, credentialService, hostRepository, cluster);
        return cluster;
    }
}
