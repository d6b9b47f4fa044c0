/*
 * Checks that WaitTenantReplicaRecoverTask keeps running while the arbitration service reports a
 * tenant as degraded, and ends successfully once it no longer does. The test saves a VPC, a host,
 * an arbitration service on that host and a RUNNING cluster bound to both, then a tenant t1. It
 * then flips t1's degraded flag on the arbitration operator the factory returns for the cluster.
 * The flag is set before the task is submitted, so the task cannot finish before the first status
 * check.
 */
package com.veldevel.ocp.service.task.business.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.mock.operator.MockArbitrationOperator;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class WaitTenantReplicaRecoverTaskTest {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ArbitrationDaoManager arbitrationDaoManager;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private VpcRepository vpcRepository;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ObClusterFixture fixture;

    @Test
    void theWaitEndsOnceNoTenantOfTheArbitrationServiceIsDegraded() throws InterruptedException {
        VpcEntity vpc = new VpcEntity();
        // The nanoTime suffix keeps VPC and cluster names distinct between saves into the same
        // metadb.
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        HostEntity host = new HostEntity();
        host.setInnerIpAddress("127.0.17.31");
        host.setSshPort(22);
        host.setStatus(HostStatus.AVAILABLE);
        host.setVpc(vpc);
        host = hostRepository.save(host);
        ArbitrationServiceEntity service = new ArbitrationServiceEntity();
        service.setServiceName("127.0.17.31:2882");
        service.setHost(host);
        service.setSvrIp("127.0.17.31");
        service.setSvrPort(2882);
        service.setInstallPath("/home/admin/arbitration");
        service.setRunUser("admin");
        // The entity returned by the save, not the local one, is the one the cluster links to.
        service = arbitrationDaoManager.save(service);
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("deg" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        cluster.setVpc(vpc);
        cluster.setArbitrationService(service);
        clusterDaoManager.save(cluster);
        ReachableCluster.prepare(clusterDaoManager, credentialService, hostRepository, cluster);
        fixture.saveTenant(cluster, "t1");
        // The cast only succeeds when the factory hands out a MockArbitrationOperator. The test
        // also needs the operator the task gets for this cluster id to share the degraded flags
        // set here.
        MockArbitrationOperator arbitration =
                (MockArbitrationOperator) userObOperatorFactory.createArbitrationOperator(cluster.getId());
        arbitration.setTenantDegraded("t1", true);

        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        long taskId = taskInstanceManager.submitManualTask(new TemplateBuilder().name("wait recover")
                .andThen(new WaitTenantReplicaRecoverTask()).build(), context).getId();
        // Gives the task three seconds with the tenant degraded. RUNNING afterwards shows that it
        // keeps waiting instead of failing or succeeding.
        Thread.sleep(3000);
        assertEquals(TaskState.RUNNING, taskInstanceManager.getTaskInstance(taskId).getStatus());

        // Clearing the flag is the only change between the two checks, so the success asserted
        // next follows from the tenant leaving the degraded state.
        arbitration.setTenantDegraded("t1", false);
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());
    }
}
