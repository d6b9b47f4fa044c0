/*
 * Integration tests of the pre-check flow. PreCheckService builds a check for a scenario and
 * stores each item's status under a check id; later calls read, skip or retry items by that id.
 * Synchronous items have already run when the call returns, while asynchronous items are still
 * PENDING and finish later. The tests cover creating an OB cluster, upgrading one through the
 * registry, factory, dependency resolver and executor directly, creating binlog clusters with and
 * without a reachable metadb, moving out a missing proxy cluster, and a slow item that outlives
 * its timeout. Shared helpers save hosts, merge the sync and async result lists, and poll until no
 * item is pending or running.
 */
package com.veldevel.ocp.service.precheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest.BinlogClusterMetadbConfig;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObZoneParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.core.constant.ob.cluster.UpgradeMode;
import com.veldevel.ocp.obproxyops.param.ObproxyMoveOutParam;
import com.veldevel.ocp.service.precheck.common.DependencyResolver;
import com.veldevel.ocp.service.precheck.common.PreCheckItemFactory;
import com.veldevel.ocp.service.precheck.common.PreCheckItemRegistry;
import com.veldevel.ocp.service.precheck.dao.PreCheckStatusDaoManager;
import com.veldevel.ocp.service.precheck.executor.CheckItemExecutor;
import com.veldevel.ocp.service.precheck.framework.common.RuleResult;
import com.veldevel.ocp.service.precheck.framework.precheck.PreCheckExecutor;
import com.veldevel.ocp.service.precheck.framework.precheck.PreCheckItemDefinition;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckItemParam;
import com.veldevel.ocp.service.precheck.model.PreCheckResponse;
import com.veldevel.ocp.service.precheck.model.PreCheckScenario;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

@SpringBootTest
class PreCheckServiceTest {

    /**
     * Key of the cluster-name item. The timeout test also uses it as the key of its own slow rule.
     */
    private static final String NAME_KEY = PreCheckItemKey.CREATE_OB_CLUSTER_NAME.getKey();

    @Autowired
    private PreCheckService preCheckService;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private PreCheckItemRegistry itemRegistry;

    @Autowired
    private PreCheckItemFactory itemFactory;

    @Autowired
    private DependencyResolver dependencyResolver;

    @Autowired
    private CheckItemExecutor checkItemExecutor;

    @Autowired
    private PreCheckStatusDaoManager statusDaoManager;

    @Autowired
    private VpcRepository vpcRepository;

    @Autowired
    private ObClusterFixture obClusterFixture;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Autowired
    private PreCheckExecutor preCheckExecutor;

    @Test
    void createClusterPreCheckRunsItsItemsAndAFailedItemIsSkippedAndRetried() {
        // A saved cluster with a fresh name, which the create request below reuses so the name
        // item meets a duplicate.
        ObClusterEntity existing = new ObClusterEntity();
        existing.setName("pc" + System.nanoTime());
        existing.setObClusterId(1L);
        existing.setType(ObClusterType.PRIMARY);
        existing.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(existing);

        CreateObClusterParam param = new CreateObClusterParam();
        param.setName(existing.getName());
        param.setType(ObClusterType.PRIMARY);
        param.setPassword("secret");
        ObZoneParam zone = new ObZoneParam();
        zone.setName("zone1");
        zone.setRpmName("oceanbase-4.2.1.0-100000012023.el7.x86_64.rpm");
        // Three hosts, each saved in its own new VPC by saveHost.
        zone.setServers(List.of(saveHost("127.0.0.1"), saveHost("127.0.0.2"), saveHost("127.0.0.3")));
        param.setZones(List.of(zone));

        PreCheckResponse response = preCheckService.createObClusterPreCheck(param);
        List<String> items = preCheckService.getPreCheckItems(PreCheckScenario.CREATE_OB_CLUSTER.name()).stream()
                .map(PreCheckItemParam::getItemKey).toList();
        // The create-cluster scenario registers 28 items.
        assertEquals(28, items.size());
        // The sync and async lists together hold one result per registered item.
        assertEquals(items.size(), response.getSyncCheckItems().size() + response.getAsyncCheckItems().size());
        // Sync items have run before the call returns, so none may still be PENDING. The item key
        // is the failure message.
        response.getSyncCheckItems().forEach(r -> assertTrue(r.getStatus() != PreCheckStatus.PENDING, r.getItemKey()));
        PreCheckExecuteResult name = find(response.getSyncCheckItems(), NAME_KEY);
        assertEquals(PreCheckStatus.FAILED, name.getStatus());
        // The first failure cause names the clashing cluster.
        assertTrue(name.getFailedCauseList().get(0).getCause().contains(existing.getName()));

        // Waits until all 28 items have ended before changing any of them.
        List<PreCheckExecuteResult> all = waitForResults(response.getCheckId(), items);
        assertEquals(items.size(), all.size());

        // Skipping a FAILED item records it as WARN under the same check id.
        preCheckService.skipPreCheck(response.getCheckId(), NAME_KEY);
        assertEquals(PreCheckStatus.WARN, status(response.getCheckId(), NAME_KEY));

        // Renaming the saved cluster frees the name, so a rerun of the name item can pass.
        clusterDaoManager.updateClusterName(existing.getName(), 1L, existing.getName() + "-renamed");
        // Retries only the listed key. The new result comes back in the response and also replaces
        // the stored status read below.
        PreCheckResponse retried = preCheckService.retryPreCheck(response.getCheckId(), List.of(NAME_KEY));
        assertEquals(PreCheckStatus.PASSED, find(retried.getSyncCheckItems(), NAME_KEY).getStatus());
        assertEquals(PreCheckStatus.PASSED, status(response.getCheckId(), NAME_KEY));
    }

    /**
     * The upgrade scenario's items run through the executor on a saved cluster; a rolling upgrade
     * of a cluster without three zones fails the rolling item.
     */
    @Test
    void upgradeItemsRunToResultsOnASavedCluster() {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("uc" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setType(ObClusterType.PRIMARY);
        cluster.setStatus(ObClusterStatus.RUNNING);
        // RUNNING status and PRIMARY type are what let the cluster-status and cluster-type items
        // pass below.
        cluster.setSyncStatus(ObSyncStatus.VALID);
        cluster.setObVersion("4.2.1.0-100000012023");
        clusterDaoManager.save(cluster);
        UpgradeObClusterParam param = new UpgradeObClusterParam();
        param.setDestVersion("4.2.2.0");
        // The zone order names a zone the saved cluster does not have, which fails the zone-order
        // item.
        param.setZoneOrder(List.of("no-such-zone"));
        param.setUpgradeMode(UpgradeMode.ROLLING);
        PreCheckContext context = new PreCheckContext();
        // Items read their inputs from the context under these three keys.
        context.put("context", param);
        context.put("scenario", PreCheckScenario.UPGRADE_OB_CLUSTER.name());
        context.put("clusterId", cluster.getId());

        // Builds the scenario's items from the registered keys and stores their initial statuses
        // under the check id, so results can be read back before any item ends.
        List<String> keys = itemRegistry.getCheckItems(PreCheckScenario.UPGRADE_OB_CLUSTER);
        List<PreCheckItem> items = keys.stream().map(itemFactory::getCheckItem).toList();
        String checkId = "upgrade-" + System.nanoTime();
        statusDaoManager.initializeCheckItems(checkId, items);
        // Sync items run in the order the dependency resolver gives, and async items after them.
        // This splits the list the same way as the isAsync flag.
        checkItemExecutor.executeSyncCheckItems(checkId,
                dependencyResolver.resolveDependencies(items.stream().filter(i -> !i.isAsync()).toList()), context);
        checkItemExecutor.executeAsyncCheckItems(checkId,
                dependencyResolver.resolveDependencies(items.stream().filter(PreCheckItem::isAsync).toList()), context);

        List<PreCheckExecuteResult> results = waitForResults(checkId, keys);
        // The upgrade scenario has 24 items, and every one has ended.
        assertEquals(24, results.size());
        assertEquals(PreCheckStatus.FAILED, find(results, PreCheckItemKey.UPGRADE_OB_ROLLING.getKey()).getStatus());
        assertEquals(PreCheckStatus.PASSED, find(results, PreCheckItemKey.OB_CLUSTER_STATUS.getKey()).getStatus());
        assertEquals(PreCheckStatus.PASSED, find(results, PreCheckItemKey.OB_CLUSTER_TYPE.getKey()).getStatus());
        assertEquals(PreCheckStatus.FAILED, find(results, PreCheckItemKey.UPGRADE_OB_ZONE_ORDER.getKey()).getStatus());
    }

    @Test
    void binlogPreCheckWithoutMetadbFailsItsItem() {
        CreateBinlogClusterRequest request = new CreateBinlogClusterRequest();
        // One host and no metadb config.
        request.setServers(List.of(saveHost("127.0.0.4")));
        String key = PreCheckItemKey.BINLOG_METADB_CONNECTIVITY.getKey();

        PreCheckResponse response = preCheckService.createBinlogClusterPreCheck(request);
        // The metadb connectivity item is async, so it is still PENDING in the immediate response.
        assertEquals(PreCheckStatus.PENDING, find(response.getAsyncCheckItems(), key).getStatus());
        PreCheckExecuteResult result = waitForResults(response.getCheckId(), List.of(key)).get(0);
        assertEquals(PreCheckStatus.FAILED, result.getStatus());
        assertTrue(result.getFailedCauseList().get(0).getCause().contains("MetaDB config is required"));
    }

    @Test
    void binlogMetadbIsReachedOnlyWhereAnObserverServesItsPort() {
        // Starts a process named observer on the server's host with -p 2881. That port matches the
        // metadb port set below.
        ObServerEntity server = obClusterFixture.saveClusterWithServer();
        remoteExecutorFactory.createAgentExecutor(server.getHostId()).startProcess("observer",
                "/home/admin/oceanbase/bin/observer -p 2881 -P 2882");
        BinlogClusterMetadbConfig metadb = new BinlogClusterMetadbConfig();
        // The metadb tenant is saved in the server's cluster, with ob tenant id 1002.
        metadb.setTenantId(obClusterFixture.saveTenant(server.getCluster(), "meta", 1002L).getId());
        metadb.setAddress(server.getIp());
        metadb.setPort(2881);
        metadb.setUsername("root");
        CreateBinlogClusterRequest request = new CreateBinlogClusterRequest();
        request.setServers(List.of(server.getHostId()));
        request.setMetadbConfig(metadb);
        String key = PreCheckItemKey.BINLOG_METADB_CONNECTIVITY.getKey();

        String checkId = preCheckService.createBinlogClusterPreCheck(request).getCheckId();
        assertEquals(PreCheckStatus.PASSED, waitForResults(checkId, List.of(key)).get(0).getStatus());
        // The same request object is reused with only the port changed. No process was started
        // with 2883, so the fresh check fails.
        metadb.setPort(2883);
        checkId = preCheckService.createBinlogClusterPreCheck(request).getCheckId();
        assertEquals(PreCheckStatus.FAILED, waitForResults(checkId, List.of(key)).get(0).getStatus());
    }

    @Test
    void proxyMoveOutPreCheckOfAMissingProxyClusterFails() {
        String key = PreCheckItemKey.OBPROXY_CONFIG_URL_FORMAT.getKey();
        // Id -1 names no proxy cluster, and the param is left empty, so the URL-format item fails
        // with some cause.
        PreCheckResponse response = preCheckService.moveOutObproxyClusterPreCheck(new ObproxyMoveOutParam(), -1L);
        PreCheckExecuteResult result = waitForResults(response.getCheckId(), List.of(key)).get(0);
        assertEquals(PreCheckStatus.FAILED, result.getStatus());
        assertNotNull(result.getFailedCauseList().get(0).getCause());
    }

    @Test
    void anItemThatEndsAfterItsTimeoutKeepsTheTimeoutItsDependentWasSkippedOn() throws Exception {
        String checkId = "timeout" + System.nanoTime();
        String dependentKey = PreCheckItemKey.OBPROXY_CONFIG_URL_FORMAT.getKey();
        List<PreCheckItemDefinition> items = List.of(
                PreCheckItemDefinition.builder().itemKey(NAME_KEY).defaultTimeoutSeconds(1).rule(() -> {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // Turns an interrupt into an unchecked exception, because the rule lambda
                        // cannot throw a checked one.
                        throw new IllegalStateException(e);
                    }
                    return RuleResult.passed();
                }).build(),
                PreCheckItemDefinition.builder().itemKey(dependentKey).defaultTimeoutSeconds(10)
                        .dependencies(List.of(NAME_KEY)).rule(RuleResult::passed).build());
        statusDaoManager.initializeCheckItemDefinitions(checkId, items);

        // Starts both items, first storing their definitions under the check id so statuses can be
        // read by key.
        preCheckExecutor.executeSyncItems(checkId, items);
        // 2500 ms outlasts the 2000 ms sleep, so the slow rule has returned passed by the time the
        // statuses are read.
        Thread.sleep(2500);
        assertEquals(PreCheckStatus.FAILED, status(checkId, dependentKey));
        // The slow item stays FAILED even though its rule later returned passed, so the recorded
        // timeout is kept.
        assertEquals(PreCheckStatus.FAILED, status(checkId, NAME_KEY));
    }

    /**
     * Saves a host in a new VPC with a unique name and returns the host's id.
     */
    private Long saveHost(String ip) {
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        HostEntity host = new HostEntity();
        host.setInnerIpAddress(ip);
        host.setSshPort(22);
        host.setStatus(HostStatus.AVAILABLE);
        host.setVpc(vpc);
        return hostRepository.save(host).getId();
    }

    /**
     * Reads one item's status. It may sit in either list, and a null list is treated as empty.
     */
    private PreCheckStatus status(String checkId, String key) {
        PreCheckResponse response = preCheckService.getPreCheckItemResult(checkId, List.of(key));
        List<PreCheckExecuteResult> results = new ArrayList<>();
        if (response.getSyncCheckItems() != null) {
            results.addAll(response.getSyncCheckItems());
        }
        if (response.getAsyncCheckItems() != null) {
            results.addAll(response.getAsyncCheckItems());
        }
        return find(results, key).getStatus();
    }

    /**
     * The results of the items once none is pending or running; fails after 120 seconds.
     */
    private List<PreCheckExecuteResult> waitForResults(String checkId, List<String> keys) {
        // Polls every 100 ms, up to 1200 times.
        for (int i = 0; i < 1200; i++) {
            PreCheckResponse response = preCheckService.getPreCheckItemResult(checkId, keys);
            List<PreCheckExecuteResult> results = new ArrayList<>();
            if (response.getSyncCheckItems() != null) {
                results.addAll(response.getSyncCheckItems());
            }
            if (response.getAsyncCheckItems() != null) {
                results.addAll(response.getAsyncCheckItems());
            }
            // Returns only when every requested key has a result and none is PENDING or RUNNING.
            if (results.size() == keys.size() && results.stream().noneMatch(
                    r -> r.getStatus() == PreCheckStatus.PENDING || r.getStatus() == PreCheckStatus.RUNNING)) {
                return results;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("pre-check " + checkId + " did not finish");
    }

    private static PreCheckExecuteResult find(List<PreCheckExecuteResult> results, String key) {
        // orElseThrow throws NoSuchElementException when no result has the key, which fails the
        // calling test.
        return results.stream().filter(r -> key.equals(r.getItemKey())).findFirst().orElseThrow();
    }
}
