package com.veldevel.ocp.service.task.business.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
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
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.service.credential.CredentialService;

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
        String name = "sb" + System.nanoTime();
        ObClusterEntity primary = saveCluster(vpc, name, 1L, ObClusterType.PRIMARY);
        ObClusterEntity standby = saveCluster(vpc, name, 2L, ObClusterType.STANDBY);

        switchover(primary, standby);
        assertEquals(ObClusterType.STANDBY, type(primary));
        assertEquals(ObClusterType.PRIMARY, type(standby));
        assertEquals(ObClusterStatus.RUNNING, clusterDaoManager.nullSafeGetCluster(primary.getId()).getStatus());
        switchover(standby, primary);
        assertEquals(ObClusterType.PRIMARY, type(primary));
        assertEquals(ObClusterType.STANDBY, type(standby));

        Server oldPrimary = clusterService.getServerList(primary.getId()).get(0);
        Server ownServer = clusterService.getServerList(standby.getId()).get(0);
        startObserver(primary, oldPrimary);
        assertEquals(TaskState.FAILED, state("failover check", failover(primary, standby),
                new FailoverToPrimaryCheckTask()));
        hostOperationService.forceStopProcessByName(oldPrimary.getHostId(), "observer");
        startObserver(standby, ownServer);
        run("failover", failover(primary, standby), new FailoverToPrimaryCheckTask(), new FailoverToPrimaryTask(),
                new UpdateObClusterRoleTask());
        hostOperationService.forceStopProcessByName(ownServer.getHostId(), "observer");
        assertEquals(ObClusterType.PRIMARY, type(standby));

        ObClusterEntity another = saveCluster(vpc, name, 3L, ObClusterType.STANDBY);
        Context disconnect = new Context();
        disconnect.put(ContextKey.CLUSTER_ID, another.getId());
        disconnect.put(ContextKey.CLUSTER_NAME, name);
        disconnect.put(ContextKey.OB_CLUSTER_ID, another.getObClusterId());
        disconnect.put(ContextKey.DISCONNECT_NEW_CLUSTER_NAME, name + "x");
        disconnect.put(ContextKey.TARGET_CLUSTER_TYPE, ObClusterType.PRIMARY.toString());
        run("disconnect", disconnect, new PrepareDisconnectStandbyClusterTask(), new DisconnectStandbyClusterTask(),
                new UpdateObClusterRoleTask());
        assertEquals(ObClusterType.PRIMARY, type(another));
    }

    /**
     * The primary becomes standby and the standby primary; both are RUNNING again at the end.
     */
    private void switchover(ObClusterEntity primary, ObClusterEntity standby) {
        Context context = new Context();
        context.put(ContextKey.PRIMARY_CLUSTER_ID, primary.getId());
        context.put(ContextKey.STANDBY_CLUSTER_ID, standby.getId());
        context.putList(ContextKey.CLUSTER_IDS, List.of(String.valueOf(primary.getId()),
                String.valueOf(standby.getId())));
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        run("switchover", context, new SwitchoverPrepareTask(), new SwitchoverToStandbyTask(),
                new SwitchoverToPrimaryTask(), new BatchUpdateObClusterStatusTask());
        setType(primary, ObClusterType.STANDBY);
        setType(standby, ObClusterType.PRIMARY);
    }

    private void setType(ObClusterEntity cluster, ObClusterType type) {
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.put(ContextKey.TARGET_CLUSTER_TYPE, type.toString());
        run("update role", context, new UpdateObClusterRoleTask());
    }

    private Context failover(ObClusterEntity primary, ObClusterEntity standby) {
        Context failover = new Context();
        failover.put(ContextKey.CLUSTER_ID, standby.getId());
        failover.put(ContextKey.PRIMARY_CLUSTER_ID, primary.getId());
        failover.put(ContextKey.TARGET_CLUSTER_TYPE, ObClusterType.PRIMARY.toString());
        return failover;
    }

    private void startObserver(ObClusterEntity cluster, Server server) {
        clusterHostOperationService.startObServerProcess(server.getHostId(), cluster,
                ObPath.builder().installPath("/home/admin/ob").runPath("/home/admin/ob").build(), "admin",
                StartObServerProcessParam.builder().serverIp(server.getIp()).sqlPort(server.getSqlPort())
                        .svrPort(server.getPort()).zoneName("zone1").build(), ObServerStartupMode.NORMAL);
    }

    private void run(String name, Context context, Subtask... subtasks) {
        assertEquals(TaskState.SUCCESSFUL, state(name, context, subtasks), name);
    }

    private TaskState state(String name, Context context, Subtask... subtasks) {
        TemplateBuilder builder = new TemplateBuilder().name(name);
        for (Subtask subtask : subtasks) {
            builder.andThen(subtask);
        }
        long taskId = taskInstanceManager.submitManualTask(builder.build(), context).getId();
        return TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus();
    }

    private ObClusterType type(ObClusterEntity cluster) {
        return clusterDaoManager.nullSafeGetCluster(cluster.getId()).getType();
    }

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
