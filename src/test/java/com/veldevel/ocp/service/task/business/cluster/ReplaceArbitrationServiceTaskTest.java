/*
 * Checks that ReplaceArbitrationServiceTask moves a cluster to another arbitration service, and
 * that a run which fails after the replace leaves the cluster on its old service. Two services are
 * saved on hosts in one VPC, and the cluster row points at the first one. After
 * ReachableCluster.prepare, the old service is registered in the cluster through
 * ArbitrationOperator. The same context is then submitted twice: first the replace alone, then the
 * replace followed by FailingSubtask. After each run the first entry of the cluster's
 * arbitration-service list is compared with a service name.
 */
package com.veldevel.ocp.service.task.business.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.FailingSubtask;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

@SpringBootTest
class ReplaceArbitrationServiceTaskTest {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ArbitrationDaoManager arbitrationDaoManager;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private VpcRepository vpcRepository;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private CredentialService credentialService;

    @Test
    void theClusterMovesToTheNewArbitrationServiceAndBackOnRollback() {
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        // Old and new services sit on different addresses, .11 and .12, and both use port 2882.
        ArbitrationServiceEntity oldService = saveArbitration(vpc, "127.0.17.11");
        ArbitrationServiceEntity newService = saveArbitration(vpc, "127.0.17.12");
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("arb" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        cluster.setVpc(vpc);
        cluster.setArbitrationService(oldService);
        clusterDaoManager.save(cluster);
        ReachableCluster.prepare(clusterDaoManager, credentialService, hostRepository, cluster);
        // Built after prepare, because the operator needs the cluster's server and its root
        // credential.
        ArbitrationOperator arbitration = userObOperatorFactory.createArbitrationOperator(cluster.getId());
        // Registers the old service with the cluster so there is one in place before the replace
        // task runs.
        arbitration.addArbitrationService(oldService.getSvrIp(), oldService.getSvrPort());

        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        // The replace task is told the target service by its metadb id.
        context.put(ContextKey.TARGET_ARBITRATION_SERVICE_ID, newService.getId());
        long ok = taskInstanceManager.submitManualTask(new TemplateBuilder().name("replace arbitration")
                .andThen(new ReplaceArbitrationServiceTask()).build(), context).getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, ok).getStatus());
        assertEquals(newService.getServiceName(),
                arbitration.listObArbitrationService().get(0).getArbitrationService());

        // Same context as the successful run, with FailingSubtask after the replace so that the
        // task ends FAILED.
        long failed = taskInstanceManager.submitManualTask(new TemplateBuilder().name("replace arbitration and fail")
                .andThen(new ReplaceArbitrationServiceTask()).andThen(new FailingSubtask()).build(), context).getId();
        assertEquals(TaskState.FAILED, TaskWait.waitForEnd(taskInstanceManager, failed).getStatus());
        // After the failed run the cluster must list the old service again.
        assertEquals(oldService.getServiceName(),
                arbitration.listObArbitrationService().get(0).getArbitrationService());
    }

    /**
     * Saves an AVAILABLE host with the given ip in the VPC and then an arbitration service on it,
     * named "<ip>:2882", listening on 2882 and run by user admin; returns the saved entity.
     */
    private ArbitrationServiceEntity saveArbitration(VpcEntity vpc, String ip) {
        HostEntity host = new HostEntity();
        host.setInnerIpAddress(ip);
        host.setSshPort(22);
        host.setStatus(HostStatus.AVAILABLE);
        host.setVpc(vpc);
        host = hostRepository.save(host);
        ArbitrationServiceEntity service = new ArbitrationServiceEntity();
        service.setServiceName(ip + ":2882");
        service.setHost(host);
        service.setSvrIp(ip);
        service.setSvrPort(2882);
        service.setInstallPath("/home/admin/arbitration");
        service.setRunUser("admin");
        return arbitrationDaoManager.save(service);
    }
}
