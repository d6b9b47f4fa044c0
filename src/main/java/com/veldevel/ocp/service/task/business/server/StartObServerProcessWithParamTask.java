/*
 * Starts an observer process on one host from startup parameters, then waits until the process is
 * seen. run gathers the cluster, zone, root server IPs, ports, option string and extra library
 * path, and adds security or log-service options when the cluster needs them. It then calls
 * ClusterHostOperationService.startObServerProcess with the startup mode from
 * ObServerStartupModeHelper. After that it waits for the process on the server's port plus a
 * further fixed 60 through TaskUtils.waitFor. rollback stops the process, requires that it is gone
 * and removes the cluster's data files on that host.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.obops.parameter.param.ObParameterParam;
import com.veldevel.ocp.service.task.business.cluster.helper.ObPathHelper;
import com.veldevel.ocp.service.task.business.cluster.helper.ObServerStartupModeHelper;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.Validate;

@Slf4j
public class StartObServerProcessWithParamTask extends ObServerTaskHandler implements Subtask {

    /**
     * Process name used both to wait for the start in run and, in rollback, to check that the
     * process exited.
     */
    private final String PROCESS_NAME = "observer";
    @Getter
    private int waitTimes = 10;
    @Getter
    private int waitPeriod = 10;

    @Override
    public String getName() {
        return "Start observer process with param";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);

        HostManager hostManager = BeanUtils.getBean(HostManager.class);
        ClusterHostOperationService clusterHostOperationService =
                BeanUtils.getBean(ClusterHostOperationService.class);

        List<String> rootServerIps = ContextUtils.getContextList(context, ContextKey.ROOT_SERVER_IPS);
        long hostId = ContextUtils.getHostId(context);
        // The zone comes from a per-host key built by hostZoneKey, so a host without that entry
        // fails here with IllegalArgumentException.
        String zoneName = context.get(hostZoneKey(hostId));
        Validate.notEmpty(zoneName, "zoneName is empty");
        ClusterService clusterService = BeanUtils.getBean(ClusterService.class);
        Cluster cluster = clusterService.nullSafeGetCluster(clusterId);
        String optionString = ContextUtils.getContextValue(context, ContextKey.STARTUP_OPTION_STRING);
        // The option string may gain certificate or log-service options before it is passed to the
        // start call.
        optionString = buildStartupOptionString(optionString, clusterEntity);

        log.info("begin to start observer process with param");
        // Paths for the start come from the stored cluster attributes, while rollback builds its
        // paths from attributes held in the context.
        ObPath obPath = ObPathHelper.getObPathFromClusterAttributes(cluster.getAttributes());
        String additionalLibPath = ContextUtils.getContextValue(context, ContextKey.LD_LIBRARY_PATH_VALUE);
        StartObServerProcessParam param = StartObServerProcessParam.builder()
                .serverIp(hostManager.getInnerIpAddress(hostId))
                .sqlPort(cluster.getAttributes().getSqlPort())
                .svrPort(cluster.getAttributes().getSvrPort())
                .zoneName(zoneName)
                .rootServerIps(rootServerIps)
                .optionString(optionString)
                .additionalLibPath(additionalLibPath)
                .build();
        // The operating system user comes from the cluster attributes, and the startup mode is
        // decided from the cluster entity rather than from the context.
        clusterHostOperationService.startObServerProcess(hostId, clusterEntity, obPath,
                cluster.getAttributes().getOperatingSystemUser(),
                param, ObServerStartupModeHelper.startupModeFor(clusterEntity));

        // Requires a server record for this host, because its port is what the wait below polls
        // for.
        ObServerEntity obServerEntity = clusterDaoManager.nullSafeGetServerByHostId(hostId);

        waitForProcessStarted(hostId, PROCESS_NAME, obServerEntity.getPort(), waitTimes, waitPeriod);
        // Extra fixed wait after the process is detected, before the task reports finished.
        TaskUtils.waitFor(60);
        log.info("start observer process finished");
        return context;
    }

    /**
     * Parses the option string and adds options for a cluster with a certificate group or in
     * DISTRIBUTED_SHARED_STORAGE mode. It re-serializes only when one of those cases applies;
     * otherwise the original string is returned as given. For a certificate cluster whose option
     * string already sets ssl_client_authentication, only the two rpc authentication method
     * options are added, so values already present always win.
     */
    private String buildStartupOptionString(String optionString, ObClusterEntity clusterEntity) {
        ObStartupParameters obParameterParams = ObStartupParameters.fromContextString(optionString);
        boolean optionChanged = false;

        if (clusterEntity.getCertificateGroup() != null) {
            putCertificateParam(obParameterParams);
            optionChanged = true;
        }

        if (clusterEntity.getClusterMode() == ClusterMode.DISTRIBUTED_SHARED_STORAGE) {
            putLogServiceParam(obParameterParams);
            optionChanged = true;
        }

        return optionChanged ? obParameterParams.toContextString() : optionString;
    }

    /**
     * Adds three SSL defaults, each only when its key is absent from a map taken before any add.
     */
    private void putCertificateParam(ObStartupParameters obParameterParams) {
        Map<String, String> paramMap = obParameterParams.toMap();
        if (!paramMap.containsKey("ssl_client_authentication")) {
            obParameterParams.add(new ObParameterParam("ssl_client_authentication", "True"));
        }
        if (!paramMap.containsKey("rpc_client_authentication_method")) {
            obParameterParams.add(
                    new ObParameterParam("rpc_client_authentication_method", "SSL_NO_ENCRYPT"));
        }
        if (!paramMap.containsKey("rpc_server_authentication_method")) {
            obParameterParams.add(new ObParameterParam("rpc_server_authentication_method", "ALL"));
        }
    }

    /**
     * Turns on enable_logservice unless the option string already sets it, whatever its value.
     */
    private void putLogServiceParam(ObStartupParameters obParameterParams) {
        if (!obParameterParams.toMap().containsKey("enable_logservice")) {
            obParameterParams.add(new ObParameterParam("enable_logservice", "true"));
        }
    }

    @Override
    public Context rollback(Context context) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        ClusterHostOperationService clusterHostOperationService = Beans.clusterHostOperationService();

        long hostId = ContextUtils.getHostId(context);
        log.info("begin to rollback");
        // The stop helper's result is not used; the check below asks the host directly whether an
        // observer process remains, and fails with observer process not quit if so.
        stopObServerProcess(hostId, waitTimes, waitPeriod);
        ExceptionUtils.unExpected(!hostOperationService.processExists(hostId, PROCESS_NAME),
                "observer process not quit");
        String clusterName = ContextUtils.getContextValue(context, ContextKey.CLUSTER_NAME);
        ClusterAttributes clusterAttributes =
                ClusterAttributesHelper.getClusterAttributesFromContext(context);
        // The data and log paths come from the disk path attributes held in the context.
        ObPath obPath = ObPath.builder()
                .installPath(clusterAttributes.getInstallPath())
                .runPath(clusterAttributes.getRunPath())
                .dataPath(clusterAttributes.getDataDiskPath())
                .logPath(clusterAttributes.getLogDiskPath())
                .build();
        // Data files are removed only after the process is confirmed gone.
        clusterHostOperationService.cleanDataFiles(hostId, clusterName, obPath);
        log.info("rollback finished");
        return context;
    }

    /**
     * Context key holding a host's zone; for example, host id 42 gives host.42.zone.
     */
    public static String hostZoneKey(long hostId) {
        return "host." + hostId + ".zone";
    }
}
