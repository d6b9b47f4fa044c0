/*
 * Exercises CredentialService end to end inside a Spring Boot context, against the metadb and
 * local test hosts. The tests cover creating, finding, modifying and deleting credentials, and
 * validating proxy, OB, SSH and agent credentials. They also cover export and import with a check
 * for tampered files, and reading secrets after the secret key is rotated. The helpers build the
 * fixtures. proxyCluster registers a VPC, an ODP cluster and a server, then sets the proxy's sys
 * password. ob builds JDBC properties and resolves the cluster id by name. create and validated
 * wrap those properties in creation params. Names carry System.nanoTime so that rows from
 * different runs do not collide.
 */
package com.veldevel.ocp.service.credential;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Pageable;
import org.springframework.mock.web.MockMultipartFile;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.task.business.ObClusterFixture;
import com.veldevel.ocp.service.task.business.cluster.SetSysPasswordTask;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.CredentialValidateResult;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.odpsdk.ConnectProperties;
import com.veldevel.ocp.odpsdk.OdpJdbcOperator;
import com.veldevel.ocp.service.credential.param.AgentCredentialProperty;
import com.veldevel.ocp.service.credential.param.BatchSshValidateProperty;
import com.veldevel.ocp.service.credential.param.BatchSshValidateProperty.AddressPair;
import com.veldevel.ocp.service.credential.param.BatchValidateCredentialParam;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ExportCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.PrometheusCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;
import com.veldevel.ocp.service.task.business.host.HostTaskFixture;

@SpringBootTest
class CredentialServiceTest {

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private PropertyService propertyService;

    @Autowired
    private VpcRepository vpcRepository;

    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;

    @Autowired
    private ObproxyServerRepository obproxyServerRepository;

    @Autowired
    private ObClusterFixture obClusterFixture;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostTaskFixture hostTaskFixture;

    /**
     * This is the root directory under which the host test clears one directory for each IP
     * address.
     */
    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    @Test
    void credentialsAreCreatedFoundModifiedAndDeleted() {
        // The nanoTime suffix keeps the cluster and credential names unique, so the duplicate
        // check and the keyword search see only this run's rows.
        String cluster = "cred" + System.nanoTime();
        Credential ob = credentialService.createCredential(create(AccessTargetType.OB, ob(cluster, "sys", "pw1")));
        // The SSH credential is built by hand because the helpers produce only JDBC properties.
        // The empty host list ties it to no host.
        CreateCredentialParam host = new CreateCredentialParam();
        host.setTargetType(AccessTargetType.HOST);
        host.setValidate(false);
        host.setName(cluster + "-ssh");
        host.setSshCredentialProperty(SshCredentialProperty.builder().type(SshType.PASSWORD).username("admin")
                .passphrase("ssh-pw").hostIdList(List.of()).build());
        Credential ssh = credentialService.createCredential(host);

        // This has the same cluster, tenant and user as the first credential and differs only in
        // password, yet it is still refused as a duplicate.
        assertThrows(OcpException.class,
                () -> credentialService.createCredential(create(AccessTargetType.OB, ob(cluster, "sys", "pw2"))));
        assertEquals("pw1", credentialService.acquireObPassword(cluster, "sys", "root"));
        // findAllObJdbcPasswords returns the single stored password as a one-element list.
        assertEquals(List.of("pw1"), credentialService.findAllObJdbcPasswords(cluster, "sys", "root"));
        SearchCredentialParam byName = new SearchCredentialParam();
        byName.setKeyword(cluster);
        // The keyword matches both the OB credential, named after the cluster, and the SSH
        // credential named cluster-ssh, so the total is 2.
        assertEquals(2, credentialService.listCredentialsPagination(byName, Pageable.unpaged()).getTotalElements());
        assertEquals("admin", credentialService.getCredential(ssh.getId()).getSshSecret().getUsername());

        // The modification carries only a description and a new password. Reading pw3 afterwards
        // through the same cluster, tenant and user shows that the password was replaced in the
        // existing credential.
        ModifyCredentialParam modify = new ModifyCredentialParam();
        modify.setTargetType(AccessTargetType.OB);
        modify.setValidate(false);
        modify.setDescription("changed");
        modify.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().password("pw3").build());
        credentialService.modifyCredential(ob.getId(), modify);
        assertEquals("changed", credentialService.getCredential(ob.getId()).getDescription());
        assertEquals("pw3", credentialService.acquireObPassword(cluster, "sys", "root"));

        String proxyCluster = proxyCluster("odp-pw");
        // The proxy credential is named after the proxy cluster and has no tenant.
        // acquireOdpPassword finds it by that cluster name.
        credentialService.createCredential(create(AccessTargetType.OB_PROXY, ob(proxyCluster, null, "odp-pw")));
        assertEquals("odp-pw", credentialService.acquireOdpPassword(proxyCluster));
        CreateCredentialParam prometheus = new CreateCredentialParam();
        prometheus.setTargetType(AccessTargetType.PROMETHEUS);
        prometheus.setValidate(false);
        prometheus.setName(cluster + "-prom");
        // The cluster string is used as the metric user name, so the check below can pick out this
        // run's entry among all metric users.
        prometheus.setPrometheusCredentialProperty(PrometheusCredentialProperty.builder().authUserName(cluster)
                .authPassword("metric-pw").build());
        credentialService.createCredential(prometheus);
        assertTrue(credentialService.searchMetricOnlyConfig().getUserInfos().stream()
                .anyMatch(u -> cluster.equals(u.getUsername()) && "metric-pw".equals(u.getPassword())));

        // After deletion the id no longer resolves, and getCredential throws.
        credentialService.deleteCredential(ssh.getId());
        assertThrows(OcpException.class, () -> credentialService.getCredential(ssh.getId()));
    }

    @Test
    void proxyCredentialsAreValidatedAgainstTheProxyAndAWrongPasswordFails() {
        // The proxy's sys password is set to right-pw, so only that password can pass validation.
        String cluster = proxyCluster("right-pw");
        ValidateCredentialParam wrong = new ValidateCredentialParam();
        wrong.setTargetType(AccessTargetType.OB_PROXY);
        wrong.setObJdbcCredentialProperty(ob(cluster, null, "wrong-pw"));
        // A wrong password does not throw. It is reported as zero successes and one failure.
        ValidationResult failed = credentialService.validateCredential(wrong);
        assertEquals(0, failed.getNumberOfSuccess());
        assertEquals(1, failed.getNumberOfFailure());

        // Changing the password on the same param object and validating again turns the result
        // into one success.
        wrong.getObJdbcCredentialProperty().setPassword("right-pw");
        assertEquals(1, credentialService.validateCredential(wrong).getNumberOfSuccess());
        // validated leaves validation switched on, so creating the credential with the wrong
        // password throws, while the right password is saved.
        assertThrows(OcpException.class, () -> credentialService.createCredential(
                validated(AccessTargetType.OB_PROXY, ob(cluster, null, "wrong-pw"))));
        Credential saved = credentialService.createCredential(
                validated(AccessTargetType.OB_PROXY, ob(cluster, null, "right-pw")));

        BatchValidateCredentialParam batch = new BatchValidateCredentialParam();
        batch.setCredentialIdList(List.of(saved.getId()));
        // Batch validation checks the stored credential by id and returns one result for each id
        // given.
        List<ValidationResult> results = credentialService.batchValidateCredential(batch);
        assertEquals(1, results.size());
        assertEquals(1, results.get(0).getNumberOfSuccess());
    }

    @Test
    void obCredentialsAreValidatedAgainstTheRootPasswordSetInTheCluster() {
        ObServerEntity server = obClusterFixture.saveClusterWithServer();
        ObClusterEntity cluster = server.getCluster();
        // Before the cluster is saved, it takes the VPC of its server's host.
        cluster.setVpc(hostRepository.findById(server.getHostId()).orElseThrow().getVpc());
        clusterDaoManager.save(cluster);
        // This registers the sys tenant, with tenant id 1 in MySQL mode, that the credential below
        // names.
        ObTenantEntity sys = new ObTenantEntity();
        sys.setObCluster(cluster);
        sys.setName("sys");
        sys.setObTenantId(1L);
        sys.setMode(TenantMode.MYSQL);
        sys.setStatus(TenantStatus.NORMAL);
        tenantDaoManager.saveTenant(sys);
        // The context gives SetSysPasswordTask the cluster id and name, the root password set-pw,
        // and the server's address as ip:sqlPort.
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.put(ContextKey.CLUSTER_NAME, cluster.getName());
        context.put(ContextKey.ROOT_SYS_PASSWORD, "set-pw");
        context.put(ContextKey.OB_CONNECT_ADDRESS, server.getIp() + ":" + server.getSqlPort());
        long taskId = taskInstanceManager.submitManualTask(new TemplateBuilder().name("set sys password")
                .andThen(new SetSysPasswordTask()).build(), context).getId();
        // The task must finish successfully within the fixture's limit of 60 before validation.
        // Otherwise the root password would not be set.
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, taskId, 60).getStatus());

        ValidateCredentialParam param = new ValidateCredentialParam();
        param.setTargetType(AccessTargetType.OB);
        param.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(cluster.getId())
                .clusterName(cluster.getName()).tenantName("sys").username("root").password("wrong-pw").build());
        // The wrong password gives zero successes. After switching to set-pw, the same parameter
        // validates once.
        assertEquals(0, credentialService.validateCredential(param).getNumberOfSuccess());
        param.getObJdbcCredentialProperty().setPassword("set-pw");
        assertEquals(1, credentialService.validateCredential(param).getNumberOfSuccess());
    }

    @Test
    void hostAndAgentCredentialsPassOnlyWhereTheHostExistsAndItsAgentRuns() throws Exception {
        // This clears whatever lies under the configured root for the two addresses that are
        // expected to fail.
        FileUtils.deleteDirectory(Paths.get(standInRoot, "127.0.19.2").toFile());
        FileUtils.deleteDirectory(Paths.get(standInRoot, "127.0.19.3").toFile());
        long running = hostTaskFixture.saveHostWithAgent("127.0.19.1", HostAgentProcessStartMode.ALWAYS);
        hostTaskFixture.runAgentManager(running);
        long stopped = hostTaskFixture.saveHostWithAgent("127.0.19.3", HostAgentProcessStartMode.ALWAYS);

        BatchSshValidateProperty ssh = new BatchSshValidateProperty();
        ssh.setType(SshType.PASSWORD);
        ssh.setUsername("admin");
        ssh.setPassphrase("pw");
        ssh.setAddressPairs(List.of(AddressPair.builder().hostAddress("127.0.19.1").sshPort(22).build(),
                AddressPair.builder().hostAddress("127.0.19.2").sshPort(22).build()));
        ValidateCredentialParam hosts = new ValidateCredentialParam();
        hosts.setTargetType(AccessTargetType.HOST);
        hosts.setBatchSshValidateProperty(ssh);
        ValidationResult sshResult = credentialService.validateCredential(hosts);
        assertEquals(List.of(ConnectionResult.SUCCESS, ConnectionResult.CONNECT_FAILED),
                sshResult.getDetails().stream().map(ValidationDetail::getConnectionResult).toList());

        ValidateCredentialParam agent = new ValidateCredentialParam();
        agent.setTargetType(AccessTargetType.AGENT);
        // The same agent credential validates on the host whose agent manager was run and fails on
        // the host whose agent manager was not.
        agent.setAgentCredentialProperty(AgentCredentialProperty.builder().username("agent").password("pw")
                .hostId(running).build());
        assertEquals(1, credentialService.validateCredential(agent).getNumberOfSuccess());
        agent.getAgentCredentialProperty().setHostId(stopped);
        assertEquals(1, credentialService.validateCredential(agent).getNumberOfFailure());
    }

    @Test
    void exportedCredentialsImportBackAndATamperedFileIsRefused() throws Exception {
        String cluster = proxyCluster("exported-pw");
        Credential saved = credentialService.createCredential(
                create(AccessTargetType.OB_PROXY, ob(cluster, null, "exported-pw")));
        // The export is encrypted with file-secret, and the import must be given the same secret.
        ExportCredentialParam export = ExportCredentialParam.builder().secret("file-secret")
                .credentialIdList(List.of(saved.getId())).build();
        String text = credentialService.exportCredentials(export).getContentAsString(StandardCharsets.UTF_8);
        // The credential is deleted before the import, so the import has to recreate it, and the
        // password lookup can succeed only through the imported row.
        credentialService.deleteCredential(saved.getId());

        // The import reports one success, and the proxy password becomes readable again.
        CredentialValidateResult imported = credentialService.importCredential("file-secret", List.of(1L),
                new MockMultipartFile("file", "credentials.osf", null, text.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, imported.getSuccessCount());
        assertEquals("exported-pw", credentialService.acquireOdpPassword(cluster));

        // This swaps the second-to-last character of the trimmed text for A, or for B when it
        // already is A, and keeps the last character. For example, a text ending xyQ= becomes
        // xyA=.
        char last = text.trim().charAt(text.trim().length() - 2);
        String tampered = text.trim().substring(0, text.trim().length() - 2) + (last == 'A' ? 'B' : 'A')
                + text.trim().charAt(text.trim().length() - 1);
        // The altered content is rejected with a RuntimeException.
        assertThrows(RuntimeException.class, () -> credentialService.importCredentialPreCheck("file-secret",
                new MockMultipartFile("file", "credentials.osf", null, tampered.getBytes(StandardCharsets.UTF_8))));
        // The unaltered content under a .txt name is rejected with an OcpException, so the file
        // name is checked as well.
        assertThrows(OcpException.class, () -> credentialService.importCredentialPreCheck("file-secret",
                new MockMultipartFile("file", "credentials.txt", null, text.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void afterAKeyRotationEverySecretStillDecrypts() {
        String cluster = "rotate" + System.nanoTime();
        credentialService.createCredential(create(AccessTargetType.OB, ob(cluster, "sys", "before-rotation")));
        // The key property is stored encrypted. Decrypting it gives the current key, which the
        // finally block restores.
        String oldKey = Encryptors.caesarBase64().decrypt(
                propertyService.getProperty("ocp.credential.encrypt.secret_key"));
        // The secret saved under the old key must still decrypt after rotation. The finally block
        // restores the old key even if that assertion fails.
        credentialService.updateEncryptSecretKey("rotated-" + System.nanoTime());
        try {
            assertEquals("before-rotation", credentialService.acquireObPassword(cluster, "sys", "root"));
        } finally {
            credentialService.updateEncryptSecretKey(oldKey);
        }
        // After the key is restored, the same secret still reads back unchanged.
        assertEquals("before-rotation", credentialService.acquireObPassword(cluster, "sys", "root"));
    }

    /**
     * Registers a VPC, a proxy cluster and one proxy server on port 2883, whose IP is the cluster
     * name plus .host, along with a host for that IP. It then connects with an empty password and
     * sets obproxy_sys_password to rootPassword. It returns the cluster name.
     */
    private String proxyCluster(String rootPassword) {
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        vpcRepository.save(vpc);
        ObproxyClusterEntity cluster = new ObproxyClusterEntity();
        cluster.setName("odp" + System.nanoTime());
        cluster.setVpc(vpc);
        obproxyClusterRepository.save(cluster);
        ObproxyServerEntity server = new ObproxyServerEntity();
        server.setCluster(cluster);
        server.setIp(cluster.getName() + ".host");
        server.setSqlPort(2883);
        server.setHostId(hostTaskFixture.saveHost(server.getIp()));
        obproxyServerRepository.save(server);
        new OdpJdbcOperator(ConnectProperties.builder().address(server.getIp()).port(2883).password("").build(),
                new Properties()).setParameter("obproxy_sys_password", rootPassword);
        return cluster.getName();
    }

    private ObJdbcCredentialProperty ob(String cluster, String tenant, String password) {
        // The proxy cluster id is looked up by name. Names that are not proxy clusters, such as
        // the OB clusters here, fall back to id 1.
        Long clusterId = obproxyClusterRepository.findAll().stream().filter(c -> c.getName().equals(cluster))
                .map(ObproxyClusterEntity::getId).findFirst().orElse(1L);
        return ObJdbcCredentialProperty.builder().clusterId(clusterId).clusterName(cluster).tenantName(tenant)
                .username("root").password(password).build();
    }

    private static CreateCredentialParam create(AccessTargetType type, ObJdbcCredentialProperty property) {
        // create is validated with validation switched off.
        CreateCredentialParam param = validated(type, property);
        param.setValidate(false);
        return param;
    }

    private static CreateCredentialParam validated(AccessTargetType type, ObJdbcCredentialProperty property) {
        CreateCredentialParam param = new CreateCredentialParam();
        param.setTargetType(type);
        // The credential is named after the cluster, which is how proxy credentials are found
        // again by cluster name.
        param.setName(property.getClusterName());
        param.setObJdbcCredentialProperty(property);
        return param;
    }
}
