/*
 * Runs a three-step proxyro password change, lock, record and unlock, over two proxy clusters
 * linked to one database cluster. Each proxy starts with a proxyro sys user whose password is
 * "old". Each proxy is also turned into a JSON ObproxyCluster model tied to the current OCP
 * cluster, and these models form the info list that the record step is bound to. After success the
 * test checks that both stored passwords read "new-passwd" and that mc_ob_cluster_lock holds no
 * rows for the cluster name.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.obproxy.ObproxySysUserService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class McChangeProxyroPasswdTest {

    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;
    @Autowired
    private ObLinkRepository obLinkRepository;
    @Autowired
    private ObproxySysUserService obproxySysUserService;
    @Autowired
    private OcpClusterManager ocpClusterManager;
    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Test
    void theNewProxyroPasswordIsRecordedForEveryProxyWhileItsClustersAreLocked() {
        ObClusterEntity cluster = new ObClusterEntity();
        // The unique name keeps the lock-row count at the end limited to this run's cluster.
        cluster.setName("px" + System.nanoTime());
        cluster.setObClusterId(3L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(cluster);
        // Both proxy models point at the current OCP cluster, using its real id and the name
        // "ocp".
        OcpClusterView ocp = new OcpClusterView(ocpClusterManager.getCurrentOcpClusterId(), "ocp");
        List<String> proxies = new ArrayList<>();
        List<Long> proxyIds = new ArrayList<>();
        // Two proxies are created so the record step has to handle more than one entry in the
        // list.
        for (int i = 0; i < 2; i++) {
            ObproxyClusterEntity proxy = new ObproxyClusterEntity();
            proxy.setName(cluster.getName() + "-proxy" + i);
            // saveAndFlush makes sure the proxy's id exists before the link and the sys user refer
            // to it.
            obproxyClusterRepository.saveAndFlush(proxy);
            ObLinkEntity link = new ObLinkEntity();
            link.setObproxyCluster(proxy);
            link.setObClusterName(cluster.getName());
            // The link uses the same obClusterId of 3 and the same name as the cluster saved
            // above.
            link.setObClusterId(3L);
            obLinkRepository.saveAndFlush(link);
            // Starting from "old" means the check for "new-passwd" can only pass if the task
            // changed every user.
            obproxySysUserService.createObproxySysUser(proxy.getId(), "proxyro", "old");
            ObproxyCluster model = new ObproxyCluster();
            model.setId(proxy.getId());
            model.setName(proxy.getName());
            model.setOcpCluster(ocp);
            // Each list entry is a JSON string, not an id, and carries the proxy's id, name and
            // OCP cluster.
            proxies.add(JsonUtils.toJsonString(model));
            proxyIds.add(proxy.getId());
        }

        Context context = new Context();
        // Only the first proxy's id goes under the single-cluster key; the second is reached only
        // through the info list.
        context.put(ContextKey.OBPROXY_CLUSTER_ID, proxyIds.get(0));
        context.putList(ContextKey.MC_OBPROXY_CLUSTER_INFOS, proxies);
        context.put(ContextKey.OBPROXY_PROXYRO_PASSWORD, "new-passwd");
        // Step order matters: the lock comes before recording, and the unlock is last.
        long taskId = taskInstanceManager.submitManualTask(new TemplateBuilder().name("mc proxyro password")
                .andThen(new McChangeProxyroPasswdLockObTask())
                .andThen(new McChangeProxyroPasswdRecordTask(), ContextKey.MC_OBPROXY_CLUSTER_INFOS)
                .andThen(new McChangeProxyroPasswdUnlockObTask())
                .build(), context).getId();

        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());
        for (Long proxyId : proxyIds) {
            assertEquals("new-passwd", obproxySysUserService.findObproxySysUser(proxyId, "proxyro").getPassword());
        }
        // Zero rows means no lock is left for the cluster name after the run. The test never
        // checks that a lock row existed while the task ran.
        assertEquals(0, metaJdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM mc_ob_cluster_lock WHERE cluster_name = ?", Integer.class, cluster.getName()));
    }
}
