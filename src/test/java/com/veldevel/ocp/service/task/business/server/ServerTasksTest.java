/*
 * Integration tests for observer server tasks: adding, deleting, stopping, starting and restarting
 * a server, and cancelling a wait. Most tests submit a task template through TaskInstanceManager
 * and poll it with ObClusterFixture.waitForEnd, whose last argument limits how long it waits. A
 * submitter task such as SubmitAddServerTask only starts the real work as another task instance
 * and stores that id under WAIT_TASK_INSTANCE_ID, so the test waits for the submitter first and
 * then for the child. Results are checked in the metadata database, in host process state and in
 * the cluster's own server list.
 */
package com.veldevel.ocp.service.task.business.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.ServerOperationService;
import com.veldevel.ocp.obops.cluster.param.AddServerParam;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.service.ob.ObOperationManager;
import com.veldevel.ocp.service.ob.StartArbitrationProcessParam;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.business.ObClusterFixture;
import com.veldevel.ocp.service.task.business.host.HostTaskFixture;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ServerTasksTest {

    @Autowired
    private ObClusterFixture fixture;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ClusterHostOperationService clusterHostOperationService;
    @Autowired
    private HostOperationService hostOperationService;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    @Autowired
    private HostTaskFixture hostFixture;
    @Autowired
    private ServerOperationService serverOperationService;
    @Autowired
    private ObOperationManager obOperationManager;
    /**
     * Root directory holding one folder per host IP; a test deletes one such folder to make the
     * add fail.
     */
    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    @Test
    void aServerIsAddedAndDeleted() {
        // A cluster that already has one server, plus a second host that will receive the new
        // server.
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        HostEntity host = fixture.saveHost();
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.put(ContextKey.ZONE_NAME, "zone1");
        context.put(ContextKey.HOST_ID, host.getId());
        context.put(ContextKey.STARTUP_OPTION_STRING, "memory_limit=8G,cpu_count=4");
        hostFixture.savePackage("oceanbase", "4.2.1.0", String.valueOf(System.nanoTime()));
        long submitAdd = taskInstanceManager.submitManualTask(new TemplateBuilder().name("add server")
                .andThen(new SubmitAddServerTask()).build(), context).getId();
        // The submitter gets a short limit; its final context then gives the id of the real add
        // task.
        long add = ObClusterFixture.waitForEnd(taskInstanceManager, submitAdd, 30).getContext()
                .getLong(ContextKey.WAIT_TASK_INSTANCE_ID);
        // The add itself gets a longer limit of 150.
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, add, 150).getStatus());
        ObServerEntity added = clusterDaoManager.nullSafeGetServerByHostId(host.getId());
        assertEquals(ObServerStatus.RUNNING, added.getStatus());
        assertEquals(host.getInnerIpAddress(), added.getIp());
        // The server is recorded on 2882, the port the process check below looks for.
        assertEquals(2882, added.getPort());
        assertTrue(hostOperationService.processExists(host.getId(), "observer", 2882));
        // The cluster's own view must report the new server ACTIVE, not only the metadata row.
        assertEquals("ACTIVE", systemObOperatorFactory.createClusterOperator(cluster.getId())
                .getServer(added.getIp(), 2882).getStatus());
        assertTrue(listed(cluster, added));

        // A fresh context for the delete, so no key from the add is carried over.
        context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.put(ContextKey.SERVER_ID, added.getId());
        // An empty list: no host is skipped during the delete.
        context.putLongList(ContextKey.SKIP_OPERATION_HOST_IDS, List.of());
        long submit = taskInstanceManager.submitManualTask(new TemplateBuilder().name("delete server")
                .andThen(new SubmitDeleteServerTask()).build(), context).getId();
        // The submitter must succeed before its context can give the delete task id.
        TaskInstance submitted = ObClusterFixture.waitForEnd(taskInstanceManager, submit, 30);
        assertEquals(TaskState.SUCCESSFUL, submitted.getStatus());
        long delete = submitted.getContext().getLong(ContextKey.WAIT_TASK_INSTANCE_ID);
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, delete, 60).getStatus());
        // The server is gone from both the metadata database and the cluster's list.
        assertNull(clusterDaoManager.findObServerEntity(cluster.getId(), added.getId()));
        assertFalse(listed(cluster, added));
    }

    @Test
    void aServerIsNotAddedOnAHostWithoutItsFolder() throws Exception {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        HostEntity host = fixture.saveHost();
        // Removing the host's folder under the root is what makes this add fail.
        FileUtils.deleteDirectory(Paths.get(standInRoot, host.getInnerIpAddress()).toFile());
        hostFixture.savePackage("oceanbase", "4.2.1.0", String.valueOf(System.nanoTime()));
        AddServerParam param = new AddServerParam();
        param.setZoneName("zone1");
        param.setServers(List.of(host.getId()));
        // Goes through ServerOperationService.addServer rather than a template, with zone1 and the
        // one host.
        long add = serverOperationService.addServer(cluster.getId(), param).getId();
        assertEquals(TaskState.FAILED, ObClusterFixture.waitForEnd(taskInstanceManager, add, 150).getStatus());
        // The failed add leaves no server with this host's IP in the cluster.
        assertTrue(systemObOperatorFactory.createClusterOperator(cluster.getId()).listServers().stream()
                .noneMatch(s -> s.getSvrIp().equals(host.getInnerIpAddress())));
    }

    /**
     * Whether the cluster lists the server, in its zone.
     */
    private boolean listed(ObClusterEntity cluster, ObServerEntity server) {
        // A new operator is built on each call, so every check reads the cluster's current list;
        // the match is on IP and zone1 only, not on port.
        return systemObOperatorFactory.createClusterOperator(cluster.getId()).listServers().stream()
                .anyMatch(s -> s.getSvrIp().equals(server.getIp()) && s.getZone().equals("zone1"));
    }

    @Test
    void anObserverProcessAndItsServiceAreStoppedStartedAndRestarted() {
        ObServerEntity server = fixture.saveClusterWithServer();
        // Install and run paths come from the saved server; data and log paths are fixed.
        ObPath obPath = ObPath.builder().installPath(server.getInstallPath()).runPath(server.getRunPath())
                .dataPath("/data/1").logPath("/data/log1").build();
        // Starts the observer directly (SQL 2881, RPC 2882, NORMAL mode) so that the stop chain
        // has a running process.
        clusterHostOperationService.startObServerProcess(server.getHostId(), server.getCluster(), obPath, "admin",
                StartObServerProcessParam.builder().serverIp(server.getIp()).sqlPort(2881).svrPort(2882)
                        .zoneName("zone1").build(), ObServerStartupMode.NORMAL);
        assertTrue(hostOperationService.processExists(server.getHostId(), "observer", 2882));

        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, server.getCluster().getId());
        context.put(ContextKey.CLUSTER_NAME, server.getCluster().getName());
        context.put(ContextKey.SERVER_ID, server.getId());
        // Stop order: prepare, stop the service, stop the process, then record the status.
        long stop = taskInstanceManager.submitManualTask(new TemplateBuilder().name("stop observer")
                .andThen(new PrepareStopObServerProcessTask())
                .andThen(new StopObServerServiceTask())
                .andThen(new StopObServerProcessTask())
                .andThen(new UpdateObServerStatusTask()).build(), context).getId();
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, stop, 120).getStatus());
        // Checked without a port: no observer process may remain on the host at all.
        assertFalse(hostOperationService.processExists(server.getHostId(), "observer"));
        assertEquals(ObServerStatus.PROCESS_STOPPED, clusterDaoManager.nullSafeGetServer(server.getId()).getStatus());

        // Reuses the stop's context; the chain starts the process and service, restarts the
        // process, then records the status.
        long start = taskInstanceManager.submitManualTask(new TemplateBuilder().name("start observer")
                .andThen(new PrepareStartObServerTask())
                .andThen(new StartObServerProcessTask())
                .andThen(new StartObServerServiceTask())
                .andThen(new RestartObServerProcessTask())
                .andThen(new UpdateObServerStatusTask()).build(), context).getId();
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, start, 150).getStatus());
        assertTrue(hostOperationService.processExists(server.getHostId(), "observer", 2882));
        assertEquals(ObServerStatus.RUNNING, clusterDaoManager.nullSafeGetServer(server.getId()).getStatus());
    }

    @Test
    void anObserverIsStartedOnAHostThatRunsAnArbitrationService() {
        ObServerEntity server = fixture.saveClusterWithServer();
        // The observer is force-stopped first, so only the arbitration process runs on the host
        // when the task starts.
        hostOperationService.forceStopProcess(server.getHostId(), "observer", 2882);
        // Arbitration service on the same IP at port 2892, next to the observer's 2882.
        obOperationManager.startArbitrationProcess(StartArbitrationProcessParam.builder().hostId(server.getHostId())
                .version("4.2.1.0").installPath("/home/admin/arbitration").runPath("/home/admin/arbitration")
                .runUser("admin").svrIp(server.getIp()).svrPort(2892).build());
        Context context = new Context();
        context.put(ContextKey.SERVER_ID, server.getId());

        // A single task run synchronously through hostFixture, with only SERVER_ID in its context.
        assertEquals(TaskState.SUCCESSFUL, hostFixture.run(context, new StartObServerProcessTask()).getStatus());

        assertTrue(hostOperationService.processExists(server.getHostId(), "observer", 2882));
    }

    @Test
    void cancelEndsTheWaitForServers() throws InterruptedException {
        // checkServer is called directly on a new task instance, from another thread.
        WaitObServerActiveTask task = new WaitObServerActiveTask();
        Server server = new Server();
        server.setIp("127.0.18.250");
        server.setPort(2882);
        // The check always returns false, so the wait cannot succeed; with durations of 1 and 60
        // seconds only cancel can end it early.
        Thread waiting = new Thread(() -> task.checkServer(null, List.of(server), (operator, s) -> false,
                Duration.ofSeconds(1), Duration.ofSeconds(60)));
        waiting.start();
        // Gives the waiting thread time to enter its loop before cancel is called.
        Thread.sleep(500);
        task.cancel();
        // The join limit of 5 seconds is well under 60, so a finished thread shows cancel ended
        // the wait.
        waiting.join(5000);
        assertFalse(waiting.isAlive());
    }
}
