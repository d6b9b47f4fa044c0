/*
 * Creates an unlocked proxy cluster with a proxyro user that has an initial password. It then runs
 * a one-step task containing ChangeProxroPasswdRecordTask, passing the cluster id and the new
 * password in the context. After waiting for the task to end, it checks that the stored password
 * changed and the version became 1.
 */
package com.veldevel.ocp.service.obproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxySysUserEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.service.task.business.obproxy.ChangeProxroPasswdRecordTask;

@SpringBootTest
class ObproxySysUserServiceTest {

    @Autowired
    private ObproxySysUserService obproxySysUserService;
    @Autowired
    private ObproxyDaoManager obproxyDaoManager;
    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Test
    void theProxyroPasswordOfAProxyClusterIsUpdatedAsANewVersion() {
        ObproxyClusterEntity cluster = new ObproxyClusterEntity();
        cluster.setName("proxy" + System.nanoTime());
        // The cluster is saved with the UNLOCK status.
        cluster.setStatus(ObproxyClusterLockStatus.UNLOCK);
        obproxyDaoManager.saveCluster(cluster);
        obproxySysUserService.createObproxySysUser(cluster.getId(), "proxyro", "Old_pass1");

        Context context = new Context();
        // The task reads the cluster id and the new password from these two context keys.
        context.put(ContextKey.OBPROXY_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.OBPROXY_PROXYRO_PASSWORD, "New_pass2");
        long taskId = taskInstanceManager.submitManualTask(new TemplateBuilder().name("Change proxyro password")
                .andThen(new ChangeProxroPasswdRecordTask()).build(), context).getId();

        // waitForEnd blocks until the task has finished, so the lookup below sees its result.
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());
        ObproxySysUserEntity user = obproxySysUserService.findObproxySysUser(cluster.getId(), "proxyro");
        assertEquals("New_pass2", user.getPassword());
        // After the single change the user's version is expected to be 1.
        assertEquals(1, user.getVersion());
    }
}
