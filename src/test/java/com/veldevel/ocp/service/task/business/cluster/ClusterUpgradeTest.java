package com.veldevel.ocp.service.task.business.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.UpgradeMode;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.obops.cluster.ClusterOperationService;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.common.model.UpgradeStageVersion;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterBinaryParam;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.business.ObClusterFixture;
import com.veldevel.ocp.service.task.business.host.HostTaskFixture;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ClusterUpgradeTest {

    @Autowired
    private ClusterOperationService clusterOperationService;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private ClusterHostOperationService clusterHostOperationService;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private HostTaskFixture hostFixture;
    @Autowired
    private HostOperationService hostOperationService;
    @Autowired
    private SoftwarePackageService softwarePackageService;
    @Autowired
    private ObClusterFixture clusterFixture;

    @Test
    void aClusterIsUpgradedToTheVersionOfANewPackage() {
        // Both versions are saved as packages, but only the current one is installed on the host,
        // by saveRunningCluster.
        String current = hostFixture.savePackage("oceanbase", "4.2.1.0", String.valueOf(System.nanoTime()));
        hostFixture.savePackage("oceanbase", "4.2.2.0", String.valueOf(System.nanoTime()));
        ObClusterEntity cluster = saveRunningCluster("up" + System.nanoTime(), 1L, ObClusterType.PRIMARY, current);
        // The tenant record is written with OB tenant id 1001 directly, without creating it
        // through the mock operator.
        clusterFixture.saveTenant(cluster, "t1", 1001L);
        ParameterOperator parameters = userObOperatorFactory.createParameterOperator(cluster.getId());
        // Sets compatible for t1 to the old version before the upgrade, so the recorded value and
        // the value after the upgrade can both be checked.
        parameters.setTenantParameter(SetObParameter.builder().name("compatible").tenant("t1").value("4.2.1.0").build());

        UpgradeStageVersion stage = new UpgradeStageVersion();
        stage.setObVersion("4.2.2.0");
        // One stage, rolling mode, no server freeze; the task is submitted for the cluster's
        // metadb id.
        TaskInstance task = clusterOperationService.upgradeCluster(cluster.getId(), UpgradeObClusterBinaryParam.builder()
                .stageVersions(List.of(stage)).upgradeMode(UpgradeMode.ROLLING).freezeServer(false).build());
        // 240 seconds means up to 2400 polls of 100 ms.
        TaskInstance ended = ObClusterFixture.waitForEnd(taskInstanceManager, task.getId(), 240);

        assertEquals(TaskState.SUCCESSFUL, ended.getStatus());
        // The recorded value is a JSON map from tenant name to its compatible value, stored under
        // a key derived from the cluster id.
        assertEquals("{\"t1\":\"4.2.1.0\"}", ended.getContext().get(RecordObParameterTask.parametersKey(cluster.getId())));
        assertEquals("4.2.1.0", parameters.listTenantParameters("compatible").get(0).getValue());
        ObClusterEntity upgraded = clusterDaoManager.nullSafeGetCluster(cluster.getId());
        // Only the short form of the stored version is compared.
        assertEquals("4.2.2.0", new ObVersion(upgraded.getObVersion()).getShortVersion());
        assertEquals(ObClusterStatus.RUNNING, upgraded.getStatus());
    }

    @Test
    void aPrimaryIsUpgradedWithItsStandby() {
        String current = hostFixture.savePackage("oceanbase", "4.2.1.0", String.valueOf(System.nanoTime()));
        hostFixture.savePackage("oceanbase", "4.2.2.0", String.valueOf(System.nanoTime()));
        String name = "up" + System.nanoTime();
        ObClusterEntity primary = saveRunningCluster(name, 1L, ObClusterType.PRIMARY, current);
        // The standby has the same name with OB cluster id 2; only the primary's id is passed to
        // upgradeCluster, yet both are expected at 4.2.2.0.
        ObClusterEntity standby = saveRunningCluster(name, 2L, ObClusterType.STANDBY, current);

        UpgradeStageVersion stage = new UpgradeStageVersion();
        stage.setObVersion("4.2.2.0");
        TaskInstance task = clusterOperationService.upgradeCluster(primary.getId(), UpgradeObClusterBinaryParam.builder()
                .stageVersions(List.of(stage)).upgradeMode(UpgradeMode.ROLLING).freezeServer(false).build());

        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, task.getId(), 240).getStatus());
        for (ObClusterEntity cluster : List.of(primary, standby)) {
            assertEquals("4.2.2.0", new ObVersion(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getObVersion())
                    .getShortVersion());
        }
    }

    /**
     * A cluster of one server on a host of its own that holds the package, its observer started.
     */
    private ObClusterEntity saveRunningCluster(String name, Long obClusterId, ObClusterType type, String pkg) {
        HostEntity host = saveHost();
        // the host holds the cluster's current package, as the cluster's creation installs it
        hostOperationService.downloadAndInstallRpm(host.getId(), softwarePackageService.nullSafeGetPackageByName(pkg),
                "/home/admin/ob");
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName(name);
        cluster.setObClusterId(obClusterId);
        cluster.setType(type);
        cluster.setStatus(ObClusterStatus.RUNNING);
        cluster.setObVersion("4.2.1.0");
        cluster.setVpc(host.getVpc());
        // Install path /home/admin/ob matches the directory the package was installed into above,
        // and the ports match the server row.
        ClusterAttributes attributes = new ClusterAttributes();
        attributes.setInstallPath("/home/admin/ob");
        attributes.setRunPath("/home/admin/ob");
        attributes.setDataDiskPath("/data/1");
        attributes.setLogDiskPath("/data/log1");
        attributes.setOperatingSystemUser("admin");
        attributes.setSqlPort(2881);
        attributes.setSvrPort(2882);
        cluster.setAttributesJson(JsonUtils.toJsonString(attributes));
        clusterDaoManager.save(cluster);
        // Saved only after the cluster, because the zone and server refer to it.
        ObServerEntity server = saveServer(cluster, host);
        // Must give the same paths as the attributes stored on the cluster.
        ObPath obPath = ObPath.builder().installPath("/home/admin/ob").runPath("/home/admin/ob")
                .dataPath("/data/1").logPath("/data/log1").build();
        clusterHostOperationService.startObServerProcess(host.getId(), cluster, obPath, "admin",
                StartObServerProcessParam.builder().serverIp(server.getIp()).sqlPort(2881).svrPort(2882)
                        .zoneName("zone1").build(), ObServerStartupMode.NORMAL);
        return cluster;
    }

    /**
     * One zone with one server, holding the rootservice, on the host (its observer not started); the passwords of root and of the monitor user in sys.
     */
    private ObServerEntity saveServer(ObClusterEntity cluster, HostEntity host) {
        ObZoneEntity zone = new ObZoneEntity();
        zone.setCluster(cluster);
        zone.setName("zone1");
        zone.setStatus(ObZoneStatus.RUNNING);
        clusterDaoManager.save(zone);
        ObServerEntity server = new ObServerEntity();
        server.setCluster(cluster);
        server.setZone(zone);
        server.setHostId(host.getId());
        server.setIp(host.getInnerIpAddress());
        server.setPort(2882);
        server.setSqlPort(2881);
        server.setInstallPath("/home/admin/ob");
        server.setRunPath("/home/admin/ob");
        server.setRunUser("admin");
        server.setStatus(ObServerStatus.RUNNING);
        // The single server is marked as holding the rootservice.
        server.setWithRootserver(true);
        clusterDaoManager.save(server);
        // Root and ocp_monitor credentials in sys, both with password "pw" and validation off.
        for (String user : List.of("root", "ocp_monitor")) {
            CreateCredentialParam param = new CreateCredentialParam();
            param.setTargetType(AccessTargetType.OB);
            param.setValidate(false);
            param.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(cluster.getId())
                    .clusterName(cluster.getName()).tenantName("sys").username(user).password("pw").build());
            credentialService.createOrReplaceCredential(param);
        }
        return server;
    }

    /**
     * A host of an address no other test uses, so that its server is the only one there.
     */
    private HostEntity saveHost() {
        long n = System.nanoTime();
        return hostRepository.findById(hostFixture.saveHost("127.1." + (n / 250 % 250 + 1) + "." + (n % 250 + 1)))
                .orElseThrow();
    }
}
