/*
 * Makes a saved cluster reachable for the tests in this package: saves a host in the cluster's
 * VPC, creates that host's root folder, saves zone1 and one server row holding the rootservice,
 * starts an observer there, and stores a root@sys credential. The zone is saved before the server
 * that refers to it, and the rows exist before the observer is started for them. Each test class
 * here calls prepare right after clusterDaoManager.save.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.internal.connector.Connectors;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;

/**
 * Gives a saved test cluster what the operator factories need to reach it: a server (on a host of
 * its VPC, with its folder, holding the rootservice, its observer running there) to connect to and
 * the root@sys password.
 */
final class ReachableCluster {

    private ReachableCluster() {}

    /**
     * The cluster must already be saved, so that its id is set and it has a VPC; each call adds
     * one more host, zone and server row.
     */
    static void prepare(ClusterDaoManager clusterDaoManager, CredentialService credentialService,
            HostRepository hostRepository, ObClusterEntity cluster) {
        HostEntity host = new HostEntity();
        host.setInnerIpAddress("127.0.18." + (cluster.getId() % 250 + 1));
        host.setSshPort(22);
        host.setStatus(HostStatus.AVAILABLE);
        host.setVpc(cluster.getVpc());
        host = hostRepository.save(host);
        // The connector for that address supplies its root folder; mkdirs creates it along with
        // any missing parents and does nothing if it already exists.
        Connectors.getConnector(ConnectProperties.builder().address(host.getInnerIpAddress()).build()).getRoot()
                .toFile().mkdirs();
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
        // Server port 2882 and SQL port 2881 are the same values passed to the observer start
        // below.
        server.setPort(2882);
        server.setSqlPort(2881);
        server.setStatus(ObServerStatus.RUNNING);
        // Marks this single server as the rootservice holder.
        server.setWithRootserver(true);
        clusterDaoManager.save(server);
        // The bean is looked up through BeanUtils because this static helper has no injected
        // fields; the observer is started in NORMAL mode as user admin with /home/admin/oceanbase
        // as both install and run path.
        BeanUtils.getBean(ClusterHostOperationService.class).startObServerProcess(host.getId(), cluster,
                ObPath.builder().installPath("/home/admin/oceanbase").runPath("/home/admin/oceanbase").build(), "admin",
                StartObServerProcessParam.builder().serverIp(server.getIp()).sqlPort(2881).svrPort(2882)
                        .zoneName("zone1").build(), ObServerStartupMode.NORMAL);

        CreateCredentialParam param = new CreateCredentialParam();
        param.setTargetType(AccessTargetType.OB);
        // Validation is turned off, so the credential is stored without connecting to the cluster
        // first.
        param.setValidate(false);
        param.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(cluster.getId())
                .clusterName(cluster.getName()).tenantName("sys").username("root").password("root-pw").build());
        // The call creates or replaces the credential, so the sys tenant's root user on this
        // cluster has the password "root-pw".
        credentialService.createOrReplaceCredential(param);
    }
}
