/*
 * Runs the JVM-environment enable and reset flows on a saved cluster and checks the config row,
 * the ob_enable_java_env cluster parameter and the cluster status. The cluster is saved first and
 * then handed to ReachableCluster.prepare, which needs its id and VPC and gives it a server and
 * root credentials. One Context serves three runs in turn: enable followed by FailingSubtask to
 * check that the work is undone, a successful enable, and a reset. The parameter value is read
 * before any run so that the undo can be compared with it.
 */
package com.veldevel.ocp.service.task.business.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.FailingSubtask;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

@SpringBootTest
class JvmEnvServiceTest {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private VpcRepository vpcRepository;

    @Autowired
    private ObJvmEnvConfigRepository obJvmEnvConfigRepository;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Test
    void theJvmEnvironmentIsEnabledAndReset() {
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("jvm" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        cluster.setVpc(vpcRepository.save(vpc));
        clusterDaoManager.save(cluster);
        // Must follow the save, because prepare derives the server's address from the cluster id.
        ReachableCluster.prepare(clusterDaoManager, credentialService, hostRepository, cluster);
        Long clusterId = cluster.getId();
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, clusterId);
        context.putList(ContextKey.CLUSTER_IDS, List.of(String.valueOf(clusterId)));
        context.put(ContextKey.OB_INSTALL_PATH, "/home/admin/oceanbase");
        context.put(ContextKey.JAVA_HOME_PATH, "/usr/lib/jvm/java-17");
        // The memory size is given as the string "2"; the saved config is later expected to hold
        // the number 2.
        context.put(ContextKey.MAX_JVM_MEMORY_GIB, "2");
        // The lower-case service name "mysql_plugin" is expected to end up as
        // JvmEnvServiceType.MYSQL_PLUGIN in the saved config.
        context.putList(ContextKey.JVM_ENV_SERVICES, List.of("mysql_plugin"));
        context.put(ContextKey.JVM_ENV_SERVICE_OPERATION, "CREATE");
        // The operator reaches the cluster through the server and root@sys credential that prepare
        // set up.
        ParameterOperator parameters = userObOperatorFactory.createParameterOperator(clusterId);
        // Baseline value of ob_enable_java_env before any flow runs, taken from the first row
        // returned.
        String javaEnvBefore = parameters.getClusterParameter("ob_enable_java_env").get(0).getValue();

        // a failure after the config was written takes the new record away again, and the
        // parameters the run set back to what they were
        long failed = taskInstanceManager.submitManualTask(new TemplateBuilder().name("enable jvm and fail")
                .andThen(new PrepareEnableJvmEnvServiceTask()).andThen(new SetObJvmConfigTask())
                .andThen(new FailingSubtask()).build(), context).getId();
        // TaskWait.waitForEnd blocks until the task reaches a terminal state and returns its
        // instance.
        assertEquals(TaskState.FAILED, TaskWait.waitForEnd(taskInstanceManager, failed).getStatus());
        // No config row may remain for the cluster after the failed run.
        assertTrue(obJvmEnvConfigRepository.findByClusterId(clusterId).isEmpty());
        assertEquals(javaEnvBefore, parameters.getClusterParameter("ob_enable_java_env").get(0).getValue());
        // The failed run must also leave the cluster RUNNING.
        assertEquals(ObClusterStatus.RUNNING, clusterDaoManager.nullSafeGetCluster(clusterId).getStatus());

        long enabled = taskInstanceManager.submitManualTask(new TemplateBuilder().name("enable jvm")
                .andThen(new PrepareEnableJvmEnvServiceTask()).andThen(new SetObJvmConfigTask())
                .andThen(new BatchUpdateObClusterStatusTask()).build(), context).getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, enabled).getStatus());
        // orElseThrow fails the test if the enable run saved no config row.
        ObJvmEnvConfigEntity config = obJvmEnvConfigRepository.findByClusterId(clusterId).orElseThrow();
        assertEquals("/usr/lib/jvm/java-17", config.getJavaHomePath());
        assertEquals(2, config.getMaxJvmMemoryGib());
        assertEquals(List.of(JvmEnvServiceType.MYSQL_PLUGIN), config.getJvmEnvServices());

        // The reset run reuses the same context; afterwards only the task state and the cluster
        // status are checked.
        long reset = taskInstanceManager.submitManualTask(new TemplateBuilder().name("reset jvm")
                .andThen(new PrepareDisableJvmEnvServiceTask()).andThen(new ResetObJvmConfigTask())
                .andThen(new BatchUpdateObClusterStatusTask()).build(), context).getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, reset).getStatus());
        assertEquals(ObClusterStatus.RUNNING, clusterDaoManager.nullSafeGetCluster(clusterId).getStatus());
    }
}
