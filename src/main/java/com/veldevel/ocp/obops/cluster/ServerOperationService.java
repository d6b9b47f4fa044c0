/*
 * Builds and submits the manual tasks that add servers to a zone of a cluster or delete one
 * server. Both methods fill a task Context with cluster id, name and version through
 * clusterContext, then chain subtasks with TemplateBuilder and submit them tagged with the cluster
 * through clusterTags. Adding writes the server records first, so the subtasks can find them by
 * the ids placed in the context. Deleting only resolves and checks the server; changing records
 * and the cluster is left to the subtasks.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.param.AddServerParam;
import com.veldevel.ocp.obops.cluster.param.DeleteObServerRequest;
import com.veldevel.ocp.service.helper.JvmEnvServiceHelper;
import com.veldevel.ocp.service.task.business.cluster.InstallObRpmTask;
import com.veldevel.ocp.service.task.business.cluster.MkdirForObTask;
import com.veldevel.ocp.service.task.business.server.AddObServerTask;
import com.veldevel.ocp.service.task.business.server.DeleteObServerInfoTask;
import com.veldevel.ocp.service.task.business.server.DeleteObServerTask;
import com.veldevel.ocp.service.task.business.server.PersistObServerParamTask;
import com.veldevel.ocp.service.task.business.server.PrepareAddObServerTask;
import com.veldevel.ocp.service.task.business.server.PrepareDeleteObServerTask;
import com.veldevel.ocp.service.task.business.server.StartObServerProcessWithParamTask;
import com.veldevel.ocp.service.task.business.server.StopObServerProcessTask;
import com.veldevel.ocp.service.task.business.server.UpdateObServerStatusTask;
import com.veldevel.ocp.service.task.business.server.WaitObServerActiveTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Adds servers to and deletes them from a cluster, each as a task.
 */
@Slf4j
@Service
public class ServerOperationService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private HostManager hostManager;
    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * Records one server (status STARTING) for each host in the zone, with the cluster's ports,
     * then submits the task that installs the zone's server package of the cluster's version (for
     * the package operating system given, else the zone's) on each host, makes its folders, starts
     * its observer, adds it to the cluster, waits until the cluster has it ACTIVE and marks it
     * RUNNING. Fails at once when there is no such package.
     */
    public TaskInstance addServer(Long clusterId, AddServerParam param) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        ObZoneEntity zone = clusterDaoManager.nullSafeGetZone(clusterId, param.getZoneName());
        ClusterAttributes attributes = ClusterAttributes.from(cluster.getAttributesJson());
        // The package is resolved before any server row is written, so a failed lookup leaves no
        // STARTING records behind.
        String rpmName = ClusterOperationUtils.findZoneObRpm(cluster.getObVersion(), zone,
                param.getPackageOperatingSystem(), null);
        // Only servers already flagged as rootservers are listed; new servers are saved with the
        // flag false and never appear here.
        List<String> rootServerIps = cluster.getServers().stream()
                .filter(server -> Boolean.TRUE.equals(server.getWithRootserver()))
                .map(ObServerEntity::getIp).collect(Collectors.toList());
        List<Long> serverIds = new ArrayList<>();
        // Ids are appended in the order of param.getServers(), so SERVER_IDS and HOST_IDS line up
        // element by element. The id is read after save, so save must have assigned it.
        for (Long hostId : param.getServers()) {
            ObServerEntity server = new ObServerEntity();
            server.setCluster(cluster);
            server.setZone(zone);
            server.setHostId(hostId);
            server.setIp(hostManager.getInnerIpAddress(hostId));
            // Ports and paths come from the cluster attributes, so every added server uses the
            // cluster's shared ports, install path and run path.
            server.setPort(attributes.getSvrPort());
            server.setSqlPort(attributes.getSqlPort());
            server.setInstallPath(attributes.getInstallPath());
            server.setRunPath(attributes.getRunPath());
            server.setRunUser(attributes.getOperatingSystemUser());
            server.setWithRootserver(false);
            server.setStatus(ObServerStatus.STARTING);
            clusterDaoManager.save(server);
            serverIds.add(server.getId());
        }
        log.info("add servers {} to zone {} of cluster {}", serverIds, zone.getName(), cluster.getName());

        // what the subtasks below read
        Context context = clusterContext(cluster);
        ClusterAttributesHelper.putAttributesInContext(context, attributes);
        JvmEnvServiceHelper.setLdLibraryPathContext(context, cluster.getObVersion(), clusterId);
        context.put(ContextKey.RPM_NAME, rpmName);
        context.putList(ContextKey.ROOT_SERVER_IPS, rootServerIps);
        context.putList(ContextKey.ZONE_NAMES, Collections.singletonList(zone.getName()));
        context.putLongList(ContextKey.SERVER_IDS, serverIds);
        context.putLongList(ContextKey.HOST_IDS, param.getServers());
        // One key per host lets the start step look up the zone for each host it handles; here
        // every host maps to the same zone.
        param.getServers().forEach(hostId ->
                context.put(StartObServerProcessWithParamTask.hostZoneKey(hostId), zone.getName()));
        // Without startup parameters the option key is not set at all.
        if (param.getStartupParameters() != null) {
            context.put(ContextKey.STARTUP_OPTION_STRING, param.getStartupParameters().toContextString());
        }
        // The order matters. Packages are installed and folders made before the observers start,
        // the cluster adds the servers only once they run, and status and parameters are written
        // only after WaitObServerActiveTask. Steps given a context key take that list from the
        // context.
        TemplateBuilder builder = new TemplateBuilder()
                .name("Add observer")
                .andThen(new PrepareAddObServerTask())
                .andThen(new InstallObRpmTask(), ContextKey.HOST_IDS)
                .andThen(new MkdirForObTask(), ContextKey.HOST_IDS)
                .andThen(new StartObServerProcessWithParamTask(), ContextKey.HOST_IDS)
                .andThen(new AddObServerTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitObServerActiveTask())
                .andThen(new PersistObServerParamTask(), ContextKey.SERVER_IDS)
                .andThen(new UpdateObServerStatusTask(), ContextKey.SERVER_IDS);
        return taskInstanceManager.submitManualTask(builder.build(), context, clusterTags(cluster));
    }

    /**
     * Deletes the server from the cluster, stops its observer (unless the host is to be left
     * alone) and removes its record.
     */
    public TaskInstance deleteServer(Long clusterId, DeleteObServerRequest request) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // The server is first looked up within the cluster. If that fails, the global lookup is
        // followed by an ownership check, so a server of another cluster, or one with no cluster,
        // raises IllegalArgumentException.
        ObServerEntity server = clusterDaoManager.findObServerEntity(clusterId, request.getServerId());
        if (server == null) {
            server = clusterDaoManager.nullSafeGetServer(request.getServerId());
            if (server.getCluster() == null || !clusterId.equals(server.getCluster().getId())) {
                throw new IllegalArgumentException("server " + request.getServerId()
                        + " does not belong to cluster " + clusterId);
            }
        }
        log.info("delete server {} of cluster {}", server.getAddress(), cluster.getName());

        Context context = clusterContext(cluster);
        context.put(ContextKey.SERVER_ID, server.getId());
        context.put(ContextKey.ZONE_NAME, server.getZone().getName());
        context.put(ContextKey.HOST_ID, server.getHostId());
        // When host operations are skipped, the server's host is listed for skipping and the stop
        // step below is left out of the template; otherwise the list is empty.
        context.putLongList(ContextKey.SKIP_OPERATION_HOST_IDS, request.isSkipHostOperation()
                ? Collections.singletonList(server.getHostId()) : Collections.emptyList());
        TemplateBuilder builder = new TemplateBuilder()
                .name("Delete observer")
                .andThen(new PrepareDeleteObServerTask())
                .andThen(new DeleteObServerTask())
                .andThen(new StopObServerProcessTask(), !request.isSkipHostOperation())
                .andThen(new DeleteObServerInfoTask());
        return taskInstanceManager.submitManualTask(builder.build(), context, clusterTags(cluster));
    }

    private Context clusterContext(ObClusterEntity cluster) {
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.put(ContextKey.CLUSTER_NAME, cluster.getName());
        // A cluster with no recorded version gets no OB_VERSION key rather than a null value.
        if (cluster.getObVersion() != null) {
            context.put(ContextKey.OB_VERSION, cluster.getObVersion());
        }
        return context;
    }

    /**
     * The single tag ties the task to the cluster as an OB_CLUSTER object, by id and name.
     */
    private List<TaskTag> clusterTags(ObClusterEntity cluster) {
        return Collections.singletonList(TaskTag.builder().objectType(TaskObjectType.OB_CLUSTER)
                .objectId(cluster.getId()).objectName(cluster.getName()).build());
    }
}
