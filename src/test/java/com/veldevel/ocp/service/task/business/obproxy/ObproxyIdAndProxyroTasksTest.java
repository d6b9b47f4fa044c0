/*
 * Tests obproxy tasks, each run through HostTaskFixture, with its own loopback IP per test. Two
 * tests cover CreateProxyroUserTask: one checks the user appears in the cluster's sys tenant, the
 * other that it is gone after a FailingSubtask makes the run fail. The other two cover proxy_id
 * reassignment, by ResetObproxyIdTask and by ResetObproxyIdForAddObLinkTask. saveProxy gives each
 * server its own proxy cluster and sets proxy_id only as a live parameter through the ODP
 * operator. proxyId reads that parameter back, so the stored obproxyId and the live value can be
 * compared.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.FailingSubtask;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.business.host.HostTaskFixture;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ObproxyIdAndProxyroTasksTest {

    @Autowired
    private HostTaskFixture fixture;
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;
    @Autowired
    private ObproxyServerRepository obproxyServerRepository;
    @Autowired
    private ObLinkRepository obLinkRepository;
    @Autowired
    private SystemOdpOperatorFactory systemOdpOperatorFactory;
    @Autowired
    private ObAccessorFactory obAccessorFactory;
    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Test
    void theProxyroUserIsCreatedInTheSysTenantOfThePrimaryCluster() {
        ObClusterEntity cluster = fixture.saveCluster("127.0.11.1");
        Context context = new Context();
        context.put(ContextKey.CLUSTER_NAME, cluster.getName());
        context.put(ContextKey.OBPROXY_PROXYRO_PASSWORD, "proxyro-pw");

        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new CreateProxyroUserTask()).getStatus());

        assertTrue(obAccessorFactory.createObAccessor(tenantDaoManager.getSysTenant(cluster.getId())).user()
                .listUsernames().contains("proxyro"));
    }

    @Test
    void theProxyroUserCreatedByTheTaskIsDroppedWhenTheTaskRollsBack() {
        ObClusterEntity cluster = fixture.saveCluster("127.0.11.7");
        Context context = new Context();
        context.put(ContextKey.CLUSTER_NAME, cluster.getName());
        context.put(ContextKey.OBPROXY_PROXYRO_PASSWORD, "proxyro-pw");

        // FailingSubtask runs after the create step, so the run ends FAILED and the create step is
        // rolled back.
        assertEquals(TaskState.FAILED,
                fixture.run(context, new CreateProxyroUserTask(), new FailingSubtask()).getStatus());

        // The user list is read from the same sys tenant as in the success test, so the absence of
        // proxyro is shown by the same check.
        assertFalse(obAccessorFactory.createObAccessor(tenantDaoManager.getSysTenant(cluster.getId())).user()
                .listUsernames().contains("proxyro"));
    }

    @Test
    void aClashingOrUnsetProxyIdIsReassignedAndAFreeOneIsKept() {
        long free = freeId();
        ObproxyServerEntity kept = saveProxy("127.0.11.2", String.valueOf(free));
        // A proxy_id of "0" is the unset case, which the task has to replace.
        ObproxyServerEntity unset = saveProxy("127.0.11.3", "0");
        Context context = new Context();
        context.putLongList(ContextKey.OBPROXY_SERVER_IDS, List.of(kept.getId(), unset.getId()));

        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new ResetObproxyIdTask()).getStatus());

        // saveProxy never sets the entity's obproxyId, so this value was written by the task,
        // which kept the free live id.
        assertEquals(free, obproxyServerRepository.findById(kept.getId()).orElseThrow().getObproxyId());
        Long assigned = obproxyServerRepository.findById(unset.getId()).orElseThrow().getObproxyId();
        // The newly assigned id must be something other than 0.
        assertNotEquals(0L, assigned);
        // The stored id and the live parameter have to agree after reassignment.
        assertEquals(String.valueOf(assigned), proxyId(unset));
    }

    @Test
    void addingALinkReassignsAProxyIdUsedByAnotherProxyClusterOfTheSameDatabaseCluster() {
        String obClusterName = "c" + System.nanoTime();
        long used = freeId();
        ObproxyServerEntity other = saveProxy("127.0.11.4", String.valueOf(used));
        // Unlike the operated server, this one also has the id recorded in the repository, so the
        // id counts as taken there.
        other.setObproxyId(used);
        obproxyServerRepository.save(other);
        saveLink(other.getCluster(), obClusterName);
        ObproxyServerEntity operated = saveProxy("127.0.11.5", String.valueOf(used));
        // Both links use the same obClusterName, so the two proxy clusters are attached to the
        // same database cluster.
        ObLinkEntity link = saveLink(operated.getCluster(), obClusterName);
        Context context = new Context();
        // Only the operated proxy cluster and its new link are passed in; the other proxy is left
        // as it is.
        context.putLongList(ContextKey.OBPROXY_CLUSTER_IDS, List.of(operated.getCluster().getId()));
        context.putLongList(ContextKey.OB_LINK_IDS, List.of(link.getId()));

        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new ResetObproxyIdForAddObLinkTask()).getStatus());

        Long assigned = obproxyServerRepository.findById(operated.getId()).orElseThrow().getObproxyId();
        // The operated server must move off the id the other proxy cluster already holds.
        assertNotEquals(used, assigned);
        assertEquals(String.valueOf(assigned), proxyId(operated));
    }

    /**
     * A proxy_id no proxy server recorded so far has.
     */
    private long freeId() {
        // Only ids stored on entities count as taken; live proxy_id parameters are not read here.
        List<Long> taken = obproxyServerRepository.findAll().stream().map(ObproxyServerEntity::getObproxyId).toList();
        // The start value lies between 4000 and 7999 whenever nanoTime is not negative. For
        // example, nanoTime 123456789 gives 123456789 % 4000 = 2789 and a start of 6789. If 6789
        // is taken, the loop tries 6790, and so on.
        long id = 4000 + System.nanoTime() % 4000;
        while (taken.contains(id)) {
            id++;
        }
        return id;
    }

    private String proxyId(ObproxyServerEntity server) {
        // Returns the value of the first proxy_id entry as a string, read from the live proxy.
        return systemOdpOperatorFactory.createOdpOperator(server.getId()).listParametersByKey("proxy_id").get(0)
                .getValue();
    }

    private ObLinkEntity saveLink(ObproxyClusterEntity proxyCluster, String obClusterName) {
        ObLinkEntity link = new ObLinkEntity();
        link.setObproxyCluster(proxyCluster);
        link.setObClusterName(obClusterName);
        // Every link gets obClusterId 1; tests tell clusters apart only by the name passed in.
        link.setObClusterId(1L);
        return obLinkRepository.save(link);
    }

    private ObproxyServerEntity saveProxy(String ip, String proxyId) {
        ObproxyClusterEntity cluster = new ObproxyClusterEntity();
        // Each server gets a new proxy cluster with a unique name, RS_LIST work mode and UNLOCK
        // status.
        cluster.setName("p" + System.nanoTime());
        cluster.setWorkMode(ObproxyWorkMode.RS_LIST);
        cluster.setStatus(ObproxyClusterLockStatus.UNLOCK);
        // The saved instance is kept so the server refers to a persisted cluster that has an id.
        cluster = obproxyClusterRepository.save(cluster);
        ObproxyServerEntity server = new ObproxyServerEntity();
        server.setCluster(cluster);
        server.setHostId(fixture.saveHost(ip));
        server.setIp(ip);
        server.setSqlPort(2883);
        server.setVersion("4.3.0.0");
        server.setStatus(ObproxyServerStatus.RUNNING);
        server = obproxyServerRepository.save(server);
        // The proxy_id is set only on the live proxy, after the server has been saved so that its
        // id exists.
        systemOdpOperatorFactory.createOdpOperator(server.getId()).setParameter("proxy_id", proxyId);
        return server;
    }
}
