/*
 * Integration tests that run obproxy tasks inside the full Spring context and check their effects
 * on the metadata repositories, on proxy parameters and on proxy config rows. Each test builds a
 * Context of ContextKey entries and runs tasks through HostTaskFixture.run, which returns a result
 * with a status, or runs a task directly. The saveProxy helper gives each test its own unlocked
 * RS_LIST proxy cluster with one running server on a saved host. Two tests reuse one Context for a
 * second run: a successful run followed by a deliberately failing one, whose rollback is then
 * checked.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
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
import com.veldevel.ocp.obproxyops.OdpPasswordOperator;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.obproxy.ObproxySysUserService;
import com.veldevel.ocp.service.obproxy.OdpPasswordOperatorFactory;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.business.host.HostTaskFixture;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;

@SpringBootTest
class ObproxyTasksTest {

    @Autowired
    private HostTaskFixture fixture;

    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;

    @Autowired
    private ObproxyServerRepository obproxyServerRepository;

    @Autowired
    private ObLinkRepository obLinkRepository;

    @Autowired
    private ObproxySysUserService obproxySysUserService;

    @Autowired
    private ObAccessorFactory obAccessorFactory;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private SystemOdpOperatorFactory systemOdpOperatorFactory;

    @Autowired
    private HostOperationService hostOperationService;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private OdpPasswordOperatorFactory odpPasswordOperatorFactory;

    /**
     * Root directory that holds one folder per host IP; the package test deletes its IP's folder
     * there before installing.
     */
    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    /**
     * JDBC URL of the metadata database; the 4.x proxy test takes a port from it.
     */
    @Value("${spring.datasource.url}")
    private String datasourceUrl;

    @Test
    void theProxyroPasswordIsRotatedOnClusterAndProxiesAndALockIsUndoneOnFailure() {
        ObClusterEntity cluster = fixture.saveCluster("127.0.10.9");
        // The proxyro user must already exist in the sys tenant with password "old", or the
        // cluster-side task would have no user to change.
        obAccessorFactory.createObAccessor(tenantDaoManager.getSysTenant(cluster.getId())).user()
                .createUser("proxyro", "old");
        ObproxyServerEntity server = saveProxy("127.0.10.1", "3.2.3");
        Long proxyClusterId = server.getCluster().getId();
        // Records the proxy cluster's sys user with the same current password that the context
        // gives.
        obproxySysUserService.createObproxySysUser(proxyClusterId, "proxyro", "old");
        OdpOperator odp = systemOdpOperatorFactory.createOdpOperator(server.getId());
        // Starts from a known state: old password in the primary parameter and an empty secondary
        // one, so the run's effect on each can be told apart.
        odp.setParameter("observer_sys_password", "old");
        odp.setParameter("observer_sys_password1", "");
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.put(ContextKey.OBPROXY_CLUSTER_ID, proxyClusterId);
        // One-element list naming the OB cluster whose proxyro password is rotated.
        context.putLongList(ContextKey.UPDATE_PROXYRO_CLUSTER_IDS, List.of(cluster.getId()));
        context.put(ContextKey.OBPROXY_PROXYRO_CURRENT_PASSWORD, "old");
        context.put(ContextKey.OBPROXY_PROXYRO_PASSWORD, "new");

        // The four tasks run in order: OB cluster user, ODP, ODP client, then the stored record.
        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new ChangeObProxyroPasswdTask(),
                new ChangeOdpProxyroPasswdTask(), new ChangeOdpClientProxyroPasswdTask(),
                new ChangeProxroPasswdRecordTask()).getStatus());
        // Values are compared as SHA-1 hashes: the new password's hash goes into
        // observer_sys_password1 while the old hash stays in observer_sys_password, so both are
        // held at once.
        assertEquals(HashUtils.sha1("new"), odp.listParametersByKey("observer_sys_password1").get(0).getValue());
        assertEquals(HashUtils.sha1("old"), odp.listParametersByKey("observer_sys_password").get(0).getValue());

        // The same context is reused; FORMER_OBPROXY_CLUSTER_STATUS gives the status to restore if
        // the run is rolled back.
        context.put(ContextKey.TARGET_OBPROXY_CLUSTER_STATUS, ObproxyClusterLockStatus.LOCK.name());
        context.put(ContextKey.FORMER_OBPROXY_CLUSTER_STATUS, ObproxyClusterLockStatus.UNLOCK.name());
        // FailingSubtask makes the run fail after the lock was applied, which triggers rollback of
        // the earlier tasks.
        assertEquals(TaskState.FAILED, fixture.run(context, new ChangeObProxyroPasswdTask(),
                new UpdateObProxyClusterLockStatusTask(), new FailingSubtask()).getStatus());
        // Rollback put the cluster back to the former UNLOCK status, not the target LOCK.
        assertEquals(ObproxyClusterLockStatus.UNLOCK,
                obproxyClusterRepository.findById(proxyClusterId).orElseThrow().getStatus());
    }

    @Test
    void theProxyroPasswordOfA4xProxyIsChangedInItsProxyConfigTable() {
        ObClusterEntity cluster = fixture.saveCluster("127.0.10.8");
        // Sys-tenant proxyro credential with password "old", saved with validation turned off.
        CreateCredentialParam proxyro = new CreateCredentialParam();
        proxyro.setTargetType(AccessTargetType.OB);
        proxyro.setValidate(false);
        proxyro.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(cluster.getId())
                .clusterName(cluster.getName()).tenantName("sys").username("proxyro").password("old").build());
        credentialService.createOrReplaceCredential(proxyro);
        // the proxy's SQL port is the MariaDB of this machine, which serves its proxy_config
        ObproxyServerEntity server = saveProxy("127.0.0.1", "4.2.0");
        server.setSqlPort(URI.create(datasourceUrl.substring("jdbc:".length())).getPort());
        // Saved again so the operator built from this entity uses the new SQL port.
        server = obproxyServerRepository.save(server);
        // Links the proxy cluster to the OB cluster by name and OB cluster id; the checks below
        // look up passwords by that cluster name.
        ObLinkEntity link = new ObLinkEntity();
        link.setObproxyCluster(server.getCluster());
        link.setObClusterName(cluster.getName());
        link.setObClusterId(cluster.getObClusterId());
        obLinkRepository.save(link);
        Context context = new Context();
        context.put(ContextKey.OBPROXY_CLUSTER_ID, server.getCluster().getId());
        // This task reads CLUSTER_IDS here, not UPDATE_PROXYRO_CLUSTER_IDS as in the first test.
        context.putLongList(ContextKey.CLUSTER_IDS, List.of(cluster.getId()));
        context.put(ContextKey.OBPROXY_PROXYRO_PASSWORD, "new");

        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new ChangeOdpProxyroPasswdTask()).getStatus());
        OdpPasswordOperator proxyConfig = odpPasswordOperatorFactory.createOperator(server);
        // Both passwords are present afterwards: the new one is added and the old one is kept.
        assertTrue(proxyConfig.hasProxyroPassword(cluster.getName(), "new"));
        assertTrue(proxyConfig.hasProxyroPassword(cluster.getName(), "old"));
    }

    @Test
    void theLockStatusIsSetAndAFailedAddLinkRemovesTheLinksAndUnlocks() {
        ObproxyServerEntity server = saveProxy("127.0.10.2", "4.2.0");
        ObproxyClusterEntity proxyCluster = server.getCluster();
        Context context = new Context();
        context.put(ContextKey.OBPROXY_CLUSTER_ID, proxyCluster.getId());
        // Only the target status is set here; no former status is given.
        context.put(ContextKey.TARGET_OBPROXY_CLUSTER_STATUS, ObproxyClusterLockStatus.LOCK.name());
        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new UpdateObProxyClusterLockStatusTask()).getStatus());
        assertEquals(ObproxyClusterLockStatus.LOCK,
                obproxyClusterRepository.findById(proxyCluster.getId()).orElseThrow().getStatus());

        // Name made unique with System.nanoTime; the OB cluster id is just 1.
        ObLinkEntity link = new ObLinkEntity();
        link.setObproxyCluster(proxyCluster);
        link.setObClusterName("c" + System.nanoTime());
        link.setObClusterId(1L);
        link = obLinkRepository.save(link);
        // OB_LINK_IDS tells the add-link task which links to handle, and so which to remove on
        // rollback.
        context.putLongList(ContextKey.OB_LINK_IDS, List.of(link.getId()));
        // PrepareAddObLinkTask runs, then FailingSubtask fails the run so its rollback is
        // exercised.
        assertEquals(TaskState.FAILED,
                fixture.run(context, new PrepareAddObLinkTask(), new FailingSubtask()).getStatus());
        // After rollback the link row is gone and the cluster is UNLOCK again, even though the
        // context still has LOCK as target.
        assertFalse(obLinkRepository.findById(link.getId()).isPresent());
        assertEquals(ObproxyClusterLockStatus.UNLOCK,
                obproxyClusterRepository.findById(proxyCluster.getId()).orElseThrow().getStatus());
    }

    @Test
    void thePackageOperatingSystemOfAProxyClusterIsDetectedFromItsInstalledPackage() throws Exception {
        String ip = "127.0.10.3";
        // Deleting the host's folder first means the install starts from an empty directory.
        FileUtils.deleteDirectory(Paths.get(standInRoot, ip).toFile());
        ObproxyServerEntity server = saveProxy(ip, "4.3.5.1");
        // The third argument is unique per run; the returned name is then used to look the package
        // up.
        String rpm = fixture.savePackage("obproxy", "4.3.5.1", String.valueOf(System.nanoTime()));
        // Installs the package under /home/admin/obproxy on the proxy's host, where the sync task
        // can find it.
        hostOperationService.downloadAndInstallRpm(server.getHostId(),
                softwarePackageService.nullSafeGetPackageByName(rpm), "/home/admin/obproxy");

        // Runs without a context or fixture; the task finds proxy clusters on its own.
        new SyncObProxyPackageOsTask().run();

        // The operating system stored for the cluster comes from the installed package.
        assertEquals("el7", obproxyClusterRepository.findById(server.getCluster().getId()).orElseThrow()
                .getPackageOperatingSystem());
    }

    /**
     * Saves a proxy cluster (unique name, RS_LIST, UNLOCK) and one RUNNING server on a newly saved
     * host at the given IP; the returned server's getCluster is that saved cluster.
     */
    private ObproxyServerEntity saveProxy(String ip, String version) {
        ObproxyClusterEntity cluster = new ObproxyClusterEntity();
        cluster.setName("p" + System.nanoTime());
        cluster.setWorkMode(ObproxyWorkMode.RS_LIST);
        cluster.setStatus(ObproxyClusterLockStatus.UNLOCK);
        cluster = obproxyClusterRepository.save(cluster);
        ObproxyServerEntity server = new ObproxyServerEntity();
        server.setCluster(cluster);
        server.setHostId(fixture.saveHost(ip));
        server.setIp(ip);
        // Default SQL port; the 4.x test overwrites it with the metadata database port.
        server.setSqlPort(2883);
        server.setVersion(version);
        server.setStatus(ObproxyServerStatus.RUNNING);
        return obproxyServerRepository.save(server);
    }
}
