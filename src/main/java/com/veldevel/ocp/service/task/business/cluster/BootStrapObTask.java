/*
 * Brings up a new OceanBase cluster in one subtask. run starts an observer process on every host
 * of every zone and waits until all hosts are reachable. It then sends a bootstrap request through
 * the agent on the first root server, registers the non-root servers with the cluster and binds
 * each zone to its IDC. Zone layout comes from context entries keyed by zone name (see idcKey and
 * hostIdsKey), from which run derives per-zone host lists, root-server zones and regions. rollback
 * removes the standby registration when the cluster is a standby, then kills the observer process
 * and deletes data files on each host.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.util.LogContentUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.PrimaryInfo;
import com.veldevel.ocp.executor.model.ob.RsInfo;
import com.veldevel.ocp.executor.model.ob.request.BootstrapRequest;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.logservice.LogServiceDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.McObClusterAdapter;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.model.ObjectStorageRef;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperators;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.business.cluster.helper.ObPathHelper;
import com.veldevel.ocp.service.task.business.cluster.helper.ObServerStartupModeHelper;
import com.veldevel.ocp.service.task.business.cluster.helper.ObServerTaskHelper;
import com.veldevel.ocp.service.task.business.cluster.helper.ObSharedStorageUriBuilder;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.service.task.util.ConnectPropertyUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Setter(value = AccessLevel.PACKAGE)
public class BootStrapObTask implements Subtask {

    /**
     * Seconds held back from the subtask timeout when computing the bootstrap request timeout;
     * with a timeout of 2400 the request gets 2280.
     */
    private static final int BOOTSTRAP_TIMEOUT_GAP_SECONDS = 120;
    /**
     * Process name that rollback force-stops on each host.
     */
    private final String PROCESS_NAME = "observer";
    /**
     * Seconds rollback pauses after force-stopping a host's process before cleaning its data
     * files; package-level setter allows overriding.
     */
    private int waitProcessStop = 10;
    /**
     * Seconds run pauses after the zone updates before returning; package-level setter allows
     * overriding.
     */
    private int waitSeconds = 30;

    private static final String IDC_SUFFIX = ".idc";
    private static final String HOST_IDS_KEY = ".host_ids";

    @Override
    public String getName() {
        return "Bootstrap ob";
    }

    @Override
    public int getDefaultTimeout() {
        // Also the base for getBootstrapTimeoutSeconds when getTimeout returns this default.
        return 2400;
    }

    @Override
    public Context run(Context c) {
        Long clusterId = c.getLong(ContextKey.CLUSTER_ID);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);

        HostManager hostManager = BeanUtils.getBean(HostManager.class);
        ClusterHostOperationService clusterHostOperationService =
            BeanUtils.getBean(ClusterHostOperationService.class);
        String clusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);

        VpcEntity vpc = clusterEntity.getVpc();
        String obConfigUrl = ContextUtils.<String>getContextValue(c, ContextKey.OB_CONFIG_URL);
        // With no config URL in the context, one is built from the VPC's config address and the
        // cluster name. If neither yields a value, obConfigUrl stays empty and the start params
        // below get no config URL.
        if (StringUtils.isEmpty(obConfigUrl)) {
            String configAddress = ClusterOperationUtils.getConfigAddress(c, vpc);
            if (StringUtils.isNotEmpty(configAddress)) {
                obConfigUrl = String.format(
                    "%s/services?Action=ObRootServiceInfo&User_ID=alibaba&UID=ocpmaster&ObRegion=%s",
                    configAddress, clusterName);
            }
        }

        List<Long> rootServers = ContextUtils.getContextLongList(c, ContextKey.ROOT_SERVERS);
        List<String> zones = ContextUtils.getContextList(c, ContextKey.ZONE_NAMES);
        ClusterAttributes clusterAttributes = ClusterAttributesHelper.getClusterAttributesFromContext(c);
        // Root server host ids become inner IPs in the same order, and each IP is joined with the
        // SQL port by IPUtils.serverName.
        List<String> rootServerIps = rootServers.stream()
            .map(hostManager::getInnerIpAddress)
            .collect(Collectors.toList());
        List<String> addrList = rootServerIps.stream()
            .map(t -> IPUtils.serverName(t, clusterAttributes.getSqlPort()))
            .collect(Collectors.toList());
        // Stores direct connection mode and the root servers' SQL addresses in the context before
        // getClusterOperator builds its connection properties from that same context.
        c.put(ContextKey.CONNECTION_MODE, ConnectionMode.DIRECT.toString());
        c.putList(ContextKey.OB_CONNECT_ADDRESS_LIST, addrList);

        // Host ids per zone are read from the context key "<zone>.host_ids". A duplicate zone name
        // makes Collectors.toMap throw IllegalStateException.
        Map<String, List<Long>> zoneHostIds = zones.stream()
            .collect(Collectors.toMap(zone -> zone, zone -> getHostIdsOfZone(c, zone)));
        // Non-root hosts of each zone; only these are added with addServer after bootstrap, since
        // root servers are named in the bootstrap request.
        Map<String, List<Long>> zoneOrdinaryServers = zoneHostIds.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry ->
                filterOrdinaryServers(entry.getValue(), rootServers)));
        Map<String, Idc> zoneIdcMap = zones.stream()
            .collect(Collectors.toMap(zone -> zone, zone -> getIdcOfZone(c, zone)));
        // Every root server must be listed under some zone, or getZoneOfRootServer throws. A
        // duplicate root server id makes toMap throw.
        Map<Long, String> rootServerZoneMap = rootServers.stream()
            .collect(Collectors.toMap(id -> id, id -> getZoneOfRootServer(zoneHostIds, id)));

        // Keeps the order of rootServers, so the first RsInfo matches the host that receives the
        // bootstrap call.
        List<RsInfo> rsInfoList = rootServers.stream()
            .map(t -> buildRsInfo(t, rootServerZoneMap, zoneIdcMap, clusterAttributes.getSvrPort()))
            .collect(Collectors.toList());

        String optionString = ContextUtils.getContextValue(c, ContextKey.STARTUP_OPTION_STRING);
        String startupOptions = appendOptionString(c, optionString);

        // Every host, root or not, gets the same paths, ports, options and full root server IP
        // list; only its IP and zone differ.
        for (String zone : zoneHostIds.keySet()) {
            List<Long> hostIds = zoneHostIds.get(zone);
            for (Long hostId : hostIds) {
                ObPath obPath = ObPath.builder()
                    .installPath(clusterAttributes.getInstallPath())
                    .dataPath(clusterAttributes.getDataDiskPath())
                    .logPath(clusterAttributes.getLogDiskPath())
                    .runPath(clusterAttributes.getRunPath())
                    .build();
                StartObServerProcessParam param = StartObServerProcessParam.builder()
                    .serverIp(hostManager.getInnerIpAddress(hostId))
                    .sqlPort(clusterAttributes.getSqlPort())
                    .svrPort(clusterAttributes.getSvrPort())
                    .zoneName(zone)
                    .rootServerIps(rootServerIps)
                    .optionString(startupOptions)
                    .build();
                if (StringUtils.isNotEmpty(obConfigUrl)) {
                    param.setConfigUrl(obConfigUrl);
                }

                clusterHostOperationService.startObServerProcess(hostId, clusterEntity, obPath,
                    clusterAttributes.getOperatingSystemUser(), param,
                    ObServerStartupModeHelper.startupModeFor(clusterEntity));
            }
        }

        List<Long> allHostIds = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS);
        // Blocks until every host in HOST_IDS is accessible, passing "root" and a null third
        // argument, before bootstrap is attempted.
        ObServerTaskHelper.waitAllObServerAccessible(allHostIds, "root", null);

        BootstrapRequest bootstrapRequest = buildBootstrapRequest(c, rsInfoList, clusterAttributes.getSqlPort());
        // The same token goes on the request and into the context.
        String taskToken = AgentAsyncTaskHelper.generateToken();
        bootstrapRequest.setTaskToken(taskToken);
        AgentAsyncTaskHelper.putTokenToContext(taskToken, c);
        // Sent only to the first root server; an empty ROOT_SERVERS list makes get(0) throw
        // IndexOutOfBoundsException.
        AgentAsyncTaskHelper.bootstrapOb(bootstrapRequest, rootServers.get(0));

        // Connects only after bootstrap, because the servers added below join the bootstrapped
        // cluster.
        ClusterOperator operator = getClusterOperator(c);
        for (String zone : zoneOrdinaryServers.keySet()) {
            List<Long> ordinaryServers = zoneOrdinaryServers.get(zone);
            for (Long hostId : ordinaryServers) {
                String svrIp = hostManager.getInnerIpAddress(hostId);
                Integer svrPort = clusterAttributes.getSvrPort();
                operator.addServer(zone, svrIp, svrPort);
            }
        }

        // Iterates zones in context order and sets each zone's IDC from "<zone>.idc", passing an
        // empty string as the second argument.
        for (String zone : zones) {
            String idcName = c.get(idcKey(zone));
            operator.alterZone(zone, "", idcName);
        }

        TaskUtils.waitFor(waitSeconds);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // Runs first and swallows its own errors, so process stop and data cleanup below still
        // happen if standby removal fails.
        tryRemoveStandbyCluster(c);

        HostOperationService hostOperationService = Beans.hostOperationService();
        ClusterHostOperationService clusterHostOperationService = Beans.clusterHostOperationService();
        String clusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);

        ObPath obPath = ObPathHelper.getObPathFromContext(c);
        List<Long> allHostIds = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS);
        // For each host the order is stop, wait waitProcessStop seconds, then delete data files
        // under the cluster name and paths from the context.
        for (Long hostId : allHostIds) {
            hostOperationService.forceStopProcessByName(hostId, PROCESS_NAME);
            TaskUtils.waitFor(waitProcessStop);
            clusterHostOperationService.cleanDataFiles(hostId, clusterName, obPath);
        }
        return c;
    }

    /**
     * Acts only when the stored cluster type is STANDBY. OceanBaseException and any other
     * exception are only logged as warnings, so rollback is never aborted here.
     */
    private void tryRemoveStandbyCluster(Context c) {
        Long clusterId = c.getLong(ContextKey.CLUSTER_ID);
        String clusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);
        ObClusterEntity clusterEntity = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        if (ObClusterType.STANDBY.equals(clusterEntity.getType())) {
            try {
                removeStandbyCluster(clusterName, clusterEntity.getObClusterId());
            } catch (OceanBaseException ex) {
                log.warn("remove standby cluster failed, debug message: {}", ex.getDebugMessage());
            } catch (Exception ex) {
                log.warn("operate ob failed, error message: {}", ex.getMessage());
            }
        }
    }

    /**
     * In multi-cluster mode the operator targets the remote primary cluster found by name.
     * Otherwise it targets the local primary cluster entity with that name. Either way this
     * standby is removed by its OB cluster id.
     */
    private void removeStandbyCluster(String clusterName, Long obClusterId) {
        boolean mcEnabled = Beans.ocpClusterProperty().isMultiClusterModeEnabled();
        ClusterOperator operator;
        if (mcEnabled) {
            McObClusterAdapter adapter = BeanUtils.getBean(McObClusterAdapter.class);
            McObClusterOperatorFactory mcOperatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);
            Cluster primaryCluster = adapter.getRemotePrimaryCluster(clusterName);
            operator = mcOperatorFactory.createObOperator(clusterName, primaryCluster.getObClusterId()).cluster();
        } else {
            ObClusterEntity primary = Beans.clusterDaoManager().getPrimaryCluster(clusterName);
            operator = Beans.userObOperatorFactory().createClusterOperator(primary.getId());
        }
        operator.removeStandbyCluster(clusterName, obClusterId);
    }

    /**
     * Region comes from the IDC of the root server's zone. zoneIdcMap covers every zone and
     * rootServerZoneMap only holds zone names, so the lookup finds an IDC.
     */
    private RsInfo buildRsInfo(Long rsHostId, Map<Long, String> rootServerZoneMap, Map<String, Idc> zoneIdcMap,
        Integer svrPort) {
        HostManager hostManager = BeanUtils.getBean(HostManager.class);
        String zone = rootServerZoneMap.get(rsHostId);
        Idc idc = zoneIdcMap.get(zone);
        String region = idc.getRegionName();
        String hostIp = hostManager.getInnerIpAddress(rsHostId);
        return new RsInfo(region, zone, hostIp, svrPort);
    }

    /**
     * Linear scan over zones; the first zone whose list contains the host wins. No match throws
     * RuntimeException naming the host id.
     */
    private String getZoneOfRootServer(Map<String, List<Long>> zoneHostIds, Long rsHostId) {
        for (String zone : zoneHostIds.keySet()) {
            List<Long> hostIds = zoneHostIds.get(zone);
            if (hostIds.contains(rsHostId)) {
                return zone;
            }
        }
        throw new RuntimeException(String.format("can not find zone of root server, hostId=%s", rsHostId));
    }

    private Idc getIdcOfZone(Context context, String zone) {
        IdcService idcService = BeanUtils.getBean(IdcService.class);
        // For zone "z1" the IDC name is read from context key "z1.idc".
        String idcName = context.get(idcKey(zone));
        return idcService.nullSafeGetIdc(idcName);
    }

    /**
     * Keeps hosts not in rootServers, preserving input order; contains on a list makes this
     * quadratic in host count.
     */
    private List<Long> filterOrdinaryServers(List<Long> hostIds, List<Long> rootServers) {
        return hostIds.stream()
            .filter(t -> !rootServers.contains(t))
            .collect(Collectors.toList());
    }

    private List<Long> getHostIdsOfZone(Context context, String zone) {
        // Host ids are stored in the context as strings; a non-numeric entry makes Long.parseLong
        // throw NumberFormatException.
        return context.getList(hostIdsKey(zone)).stream()
            .map(Long::parseLong)
            .collect(Collectors.toList());
    }

    /**
     * Appends up to two options: enable_logservice=true for shared-storage clusters, and
     * _ob_enable_prepared_statement=false for versions comparing below 2.2.73. For an empty input
     * on a shared-storage cluster of such a version, the result is
     * "enable_logservice=true,_ob_enable_prepared_statement=false".
     */
    private String appendOptionString(Context context, String optionString) {
        Long clusterId = c2ClusterId(context);
        if (clusterId != null) {
            ObClusterEntity entity = BeanUtils.getBean(ClusterDaoManager.class)
                .nullSafeGetCluster(clusterId);
            if (entity.getClusterMode() == ClusterMode.DISTRIBUTED_SHARED_STORAGE) {
                optionString = addOption(optionString, "enable_logservice=true");
            }
        }

        String obVersionStr = ContextUtils.getContextValue(context, ContextKey.OB_VERSION);
        // A missing OB version returns early, skipping only the version option; the logservice
        // option stays.
        if (StringUtils.isEmpty(obVersionStr)) {
            return optionString;
        }
        ObVersion obVersion = new ObVersion(obVersionStr);
        if (obVersion.compareTo(new ObVersion("2.2.73")) < 0) {
            optionString = addOption(optionString, "_ob_enable_prepared_statement=false");
        }
        return optionString;
    }

    /**
     * Any failure reading the cluster id yields null, which makes appendOptionString skip the
     * shared-storage check.
     */
    private static Long c2ClusterId(Context context) {
        try {
            return ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty current string returns the new option alone; otherwise options are comma-joined,
     * e.g. "a=1" plus "b=2" gives "a=1,b=2".
     */
    private String addOption(String optionString, String addOption) {
        if (StringUtils.isEmpty(optionString)) {
            return addOption;
        } else {
            return optionString + "," + addOption;
        }
    }

    private BootstrapRequest buildBootstrapRequest(Context c, List<RsInfo> rsInfoList, Integer sqlPort) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.CLUSTER_ID);
        String clusterType = ContextUtils.getContextValue(c, ContextKey.CLUSTER_TYPE);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObClusterEntity entity = clusterDaoManager.nullSafeGetCluster(clusterId);
        BootstrapRequest bootstrapRequest;
        // A standby request carries primary cluster id and root service info only when the stored
        // OB version is after 2.2.60; otherwise primaryInfo stays null.
        if (StringUtils.equals(clusterType, ObClusterType.STANDBY.toString())) {
            PrimaryInfo primaryInfo = null;
            if (ObSdkUtils.versionAfter(entity.getObVersion(), "2.2.60")) {
                Long primaryObClusterId = ContextUtils.getContextLongValue(c, ContextKey.PRIMARY_OB_CLUSTER_ID);
                String primaryRsInfo = ContextUtils.getContextValue(c, ContextKey.PRIMARY_RS_INFO);
                primaryInfo = new PrimaryInfo(primaryObClusterId, primaryRsInfo);
            }
            bootstrapRequest = BootstrapRequest.standby(rsInfoList, primaryInfo, sqlPort);
        } else {
            bootstrapRequest = BootstrapRequest.primary(rsInfoList, sqlPort);
        }
        // Shared-storage clusters also get storage info from the cluster's credential and object
        // storage ref. They get a logservice access point from the log service cluster's
        // credential, object storage path and inner cluster id.
        if (entity.getClusterMode() == ClusterMode.DISTRIBUTED_SHARED_STORAGE) {
            ObjectStorageSecret obSecret = Beans.credentialService().getCredential(entity.getCredentialId())
                .getObjectStorageSecret();
            ObjectStorageRef ref =
                ClusterAttributesHelper.getClusterAttributesFromObCluster(entity).getObjectStorageRef();
            bootstrapRequest.setSharedStorageInfo(
                ObSharedStorageUriBuilder.buildSharedStorageInfo(obSecret, ref)
            );

            LogServiceClusterEntity lsEntity = BeanUtils.getBean(LogServiceDaoManager.class)
                .nullSafeGet(entity.getLogServiceClusterId());
            ObjectStorageSecret lsSecret = Beans.credentialService().getCredential(lsEntity.getCredentialId())
                .getObjectStorageSecret();
            bootstrapRequest.setLogserviceAccessPoint(
                ObSharedStorageUriBuilder.buildLogserviceAccessPoint(
                    lsSecret,
                    lsEntity.getAttributes().getObjectStoragePath(),
                    lsEntity.getInnerClusterId()));
        }

        // Access keys are masked before the request text is logged.
        log.info("bootstrap request: {}", LogContentUtils.maskAccessKey(String.valueOf(bootstrapRequest)));
        return bootstrapRequest.timeout(getBootstrapTimeoutSeconds());
    }

    private int getBootstrapTimeoutSeconds() {
        // The lower bound of 10 applies when the timeout is at most 130, e.g. 100 gives max(-20,
        // 10) = 10.
        return Math.max(getTimeout() - BOOTSTRAP_TIMEOUT_GAP_SECONDS, 10);
    }

    @Override
    public void cancel() {

    }

    /**
     * Builds the context key holding a zone's IDC name, e.g. "z1" gives "z1.idc".
     */
    public static String idcKey(String zoneName) {
        return zoneName + IDC_SUFFIX;
    }

    /**
     * Builds the context key holding a zone's host id list, e.g. "z1" gives "z1.host_ids".
     */
    public static String hostIdsKey(String zoneName) {
        return zoneName + HOST_IDS_KEY;
    }

    private ClusterOperator getClusterOperator(Context context) {
        // Root connect properties come from the context, with the password then replaced by an
        // empty string.
        ConnectProperties connectProperties = ConnectPropertyUtils.buildRootConnectProperties(context);
        connectProperties = connectProperties.withPassword("");
        return ObOperators.newObOperator(connectProperties).cluster();
    }
}
