/*
 * Runs the cluster-creation task flow end to end against the metadb and checks the results on host
 * folders, on host processes and in the new cluster's own zone and server views. Each test saves
 * its rows (VPC, hosts, region, IDC, cluster), fills a task Context, submits a manual task built
 * with TemplateBuilder, and polls it with waitForEnd until it reaches a terminal state. saveHost
 * empties a per-ip folder under the configured root before saving the host row, so every run
 * starts with a bare host folder. The second test shortens static wait settings of
 * ObServerTaskHelper and sets them back in a finally block, because those statics stay set for
 * every later test in the same JVM.
 */
package com.veldevel.ocp.service.task.business.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperators;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.service.task.business.ObClusterFixture;
import com.veldevel.ocp.service.task.business.cluster.helper.ObServerTaskHelper;
import com.veldevel.ocp.service.task.util.ConnectPropertyUtils;

@SpringBootTest
class CreateClusterFlowTest {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private VpcRepository vpcRepository;

    @Autowired
    private RegionRepository regionRepository;

    @Autowired
    private IdcService idcService;

    @Autowired
    private HostOperationService hostOperationService;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * Root folder that holds one subfolder per host, named by the host's ip; saveHost resets it
     * and the first test looks for the cluster's data directory under it.
     */
    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    /**
     * Two hosts in one zone: the root server is bootstrapped, the other added.
     */
    @Test
    void hostsArePreparedAndTheClusterIsBootstrappedAndRunning() throws Exception {
        // Both addresses are in 127.0.17.x, a different range from the 127.0.18.x hosts that
        // ReachableCluster saves.
        String ip = "127.0.17.21";
        String otherIp = "127.0.17.22";
        VpcEntity vpc = new VpcEntity();
        // The nanoTime suffix keeps names unique when runs share one metadb.
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        long hostId = saveHost(ip, vpc);
        long otherHostId = saveHost(otherIp, vpc);
        RegionEntity region = new RegionEntity();
        region.setName("region" + System.nanoTime());
        String idcName = "idc" + System.nanoTime();
        CreateIdcRequest idc = new CreateIdcRequest();
        idc.setName(idcName);
        idc.setRegionId(regionRepository.save(region).getId());
        // The IDC name is later bound to zone1 through idcKey, and the test expects the running
        // cluster to report it for that zone.
        idcService.createIdc(idc);

        ClusterAttributes attributes = ObClusterFixture.attributes();
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("new" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setObVersion("4.2.1.0");
        cluster.setType(ObClusterType.PRIMARY);
        cluster.setStatus(ObClusterStatus.CREATING);
        cluster.setVpc(vpc);
        // Saving assigns the cluster id that every context key below is built from.
        clusterDaoManager.save(cluster);

        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        // List-valued keys take strings, so ids go through String.valueOf while CLUSTER_ID stays a
        // number.
        context.putList(ContextKey.CLUSTER_IDS, List.of(String.valueOf(cluster.getId())));
        context.put(ContextKey.CLUSTER_NAME, cluster.getName());
        context.put(ContextKey.CLUSTER_TYPE, ObClusterType.PRIMARY.toString());
        context.put(ContextKey.OB_VERSION, cluster.getObVersion());
        ClusterAttributesHelper.putAttributesInContext(context, attributes);
        List<String> hostIds = List.of(String.valueOf(hostId), String.valueOf(otherHostId));
        context.putList(ContextKey.HOST_IDS, hostIds);
        // Only the first host is a root server; the second is in HOST_IDS and in zone1's host list
        // as well, so it has to join the cluster as an ordinary server, and the final check
        // expects both to be ACTIVE.
        context.putList(ContextKey.ROOT_SERVERS, List.of(String.valueOf(hostId)));
        context.putList(ContextKey.ZONE_NAMES, List.of("zone1"));
        // The per-zone keys are built from the zone name by BootStrapObTask, so "zone1" here has
        // to match the entry in ZONE_NAMES.
        context.putList(BootStrapObTask.hostIdsKey("zone1"), hostIds);
        context.put(BootStrapObTask.idcKey("zone1"), idcName);

        // Subtasks run in the order they are chained; three of them get ContextKey.HOST_IDS as an
        // extra argument, and QuickBootStrapObTask replaces BootStrapObTask so the run has no
        // fixed pauses.
        long taskId = taskInstanceManager.submitManualTask(new TemplateBuilder().name("create cluster")
                .andThen(new PrepareCreateClusterTask())
                .andThen(new InstallPreCheckTask(), ContextKey.HOST_IDS)
                .andThen(new MkdirForObTask(), ContextKey.HOST_IDS)
                .andThen(new PrepareCGroupEnvTask(), ContextKey.HOST_IDS)
                .andThen(new QuickBootStrapObTask())
                .andThen(new WaitRootServiceStartTask())
                .andThen(new BatchUpdateObClusterStatusTask())
                .build(), context).getId();
        // Blocks for at most about 60 seconds; a task that is still running by then fails the test
        // with an exception.
        TaskInstance task = waitForEnd(taskId);

        assertEquals(TaskState.SUCCESSFUL, task.getStatus());
        assertEquals(ObClusterStatus.RUNNING, clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus());
        Path root = Paths.get(standInRoot, ip);
        assertTrue(Files.isDirectory(root.resolve("data/1/" + cluster.getName() + "/sstable")));
        assertTrue(hostOperationService.processExists(hostId, "observer"));
        // The connection is built from the finished task's context with an empty password, so it
        // reaches the freshly bootstrapped cluster as root.
        ClusterOperator operator = ObOperators.newObOperator(
                ConnectPropertyUtils.buildRootConnectProperties(task.getContext()).withPassword("")).cluster();
        ObZone zone = operator.listZones().get(0);
        assertEquals(List.of("zone1", idcName), List.of(zone.getZone(), zone.getIdc()));
        // toMap keyed by server ip would throw on a duplicate ip, so this also requires exactly
        // one row per address.
        assertEquals(Map.of(ip, "ACTIVE", otherIp, "ACTIVE"), operator.listServers().stream()
                .collect(Collectors.toMap(ObServer::getSvrIp, ObServer::getStatus)));
    }

    /**
     * No observer is ever started on this host, so the wait subtask has to give up and the task
     * must end FAILED.
     */
    @Test
    void theObserverIsWaitedForUntilOneRunsOnTheHost() throws Exception {
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        Context context = new Context();
        context.putList(ContextKey.HOST_IDS, List.of(String.valueOf(saveHost("127.0.17.23", vpcRepository.save(vpc)))));
        // A zero interval and a single retry make the failure come quickly instead of after the
        // long default wait.
        ObServerTaskHelper.setWaitProcessInterval(0);
        ObServerTaskHelper.setWaitAccessibleMaxRetryTimes(1);
        try {
            assertEquals(TaskState.FAILED, waitForEnd(taskInstanceManager.submitManualTask(new TemplateBuilder()
                    .name("wait observer").andThen(new WaitObServerInitCompleteTask()).build(), context).getId())
                    .getStatus());
        } finally {
            // Puts back 5 and 180 so later tasks in this JVM wait as usual.
            ObServerTaskHelper.setWaitProcessInterval(5);
            ObServerTaskHelper.setWaitAccessibleMaxRetryTimes(180);
        }
    }

    /**
     * Deletes the host's folder under the root if it exists and recreates it empty, then saves an
     * AVAILABLE host with SSH port 22 in the given VPC and returns the generated id.
     */
    private long saveHost(String ip, VpcEntity vpc) throws IOException {
        FileUtils.deleteDirectory(Paths.get(standInRoot, ip).toFile());
        Files.createDirectories(Paths.get(standInRoot, ip));
        HostEntity host = new HostEntity();
        host.setInnerIpAddress(ip);
        host.setSshPort(22);
        host.setStatus(HostStatus.AVAILABLE);
        host.setVpc(vpc);
        return hostRepository.save(host).getId();
    }

    /**
     * The bootstrap without its pauses.
     */
    static class QuickBootStrapObTask extends BootStrapObTask {
        /**
         * Both waits are zero; the class is package-visible and static so StandbyClusterTest can
         * reuse it for its standby bootstrap.
         */
        QuickBootStrapObTask() {
            setWaitSeconds(0);
            setWaitProcessStop(0);
        }
    }

    /**
     * Polls every 100 ms for up to 600 tries (about 60 s); isTerminateState is true for success
     * and failure alike, and a task that never ends leads to an IllegalStateException.
     */
    private TaskInstance waitForEnd(long taskId) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            TaskInstance task = taskInstanceManager.getTaskInstance(taskId);
            if (task.getStatus().isTerminateState()) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("task " + taskId + " did not end");
    }
}
