package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.request.KillProcessRequest;
import com.veldevel.ocp.executor.model.file.request.RemoveFilesRequest;
import com.veldevel.ocp.executor.model.ob.IoBenchStair;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObProcessInfoResult;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.executor.model.ob.StartObServerProcessArguments;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyProcessInfoRequest;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.model.host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The folders and processes of a cluster's observer on one host, through the host's agent.
 * An observer keeps its files in: the install path (the package and "cgroup"), the run path
 * ("etc", "log", "run"), its data folder dataPath/clusterName ("sstable", "slog") and its log
 * folder logPath/clusterName ("clog").
 */
@Slf4j
@Service
public class ClusterHostOperationService {

    private static final List<String> RUN_DIRS = Arrays.asList("etc", "log", "run");

    private static final List<String> DATA_DIRS = Arrays.asList("sstable", "slog");

    private static final List<String> LOG_DIRS = Collections.singletonList("clog");

    private static final String OBSERVER = "observer";

    private static final String OBSHELL = "obshell";

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Autowired
    private HostOperationService hostOperationService;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * Before an install: no observer runs on the host, and the cluster's data and log folders are
     * absent or empty.
     */
    public void obInstallPreCheck(long hostId, String clusterName, String obVersion, ObPath obPath) {
        log.info("Pre-checking install of {} ({}) on host {}", clusterName, obVersion, hostId);
        AgentExecutor agent = agent(hostId);
        ExceptionUtils.unExpected(!hostOperationService.processExists(hostId, OBSERVER),
                "an observer process already runs on the host", hostId);
        for (String dir : Arrays.asList(dataDir(obPath, clusterName), logDir(obPath, clusterName))) {
            ExceptionUtils.unExpected(agent.listFiles(dir).isEmpty(), "directory is not empty", dir);
        }
    }

    /**
     * Creates the install path, the run folders and the cluster's data and log folders, owned by
     * the run user.
     */
    public void obInstallPrepareDirectories(long hostId, String clusterName, String obVersion, ObPath obPath,
            String runUser) {
        List<String> dirs = new ArrayList<>();
        dirs.add(obPath.getInstallPath());
        RUN_DIRS.forEach(dir -> dirs.add(obPath.getRunPath() + "/" + dir));
        DATA_DIRS.forEach(dir -> dirs.add(dataDir(obPath, clusterName) + "/" + dir));
        LOG_DIRS.forEach(dir -> dirs.add(logDir(obPath, clusterName) + "/" + dir));
        log.info("Preparing directories of {} ({}) on host {}: {}", clusterName, obVersion, hostId, dirs);
        agent(hostId).makeDirectories(dirs, runUser);
    }

    /**
     * Removes what obInstallPrepareDirectories made, except the install path: the run folders and
     * the cluster's data and log folders.
     */
    public void obInstallCleanDirectories(long hostId, String clusterName, ObPath obPath) {
        List<String> paths = new ArrayList<>();
        RUN_DIRS.forEach(dir -> paths.add(obPath.getRunPath() + "/" + dir));
        paths.add(dataDir(obPath, clusterName));
        paths.add(logDir(obPath, clusterName));
        remove(hostId, paths);
    }

    /**
     * Empties the cluster's data and log folders, keeping the folders.
     */
    public void cleanDataFiles(long hostId, String clusterName, ObPath obPath) {
        List<String> paths = new ArrayList<>();
        DATA_DIRS.forEach(dir -> paths.add(dataDir(obPath, clusterName) + "/" + dir + "/*"));
        LOG_DIRS.forEach(dir -> paths.add(logDir(obPath, clusterName) + "/" + dir + "/*"));
        remove(hostId, paths);
    }

    /**
     * Removes every file of the observer: run folders, data and log folders and the install path.
     */
    public void cleanAllFiles(long hostId, String clusterName, ObPath obPath) {
        obInstallCleanDirectories(hostId, clusterName, obPath);
        if (StringUtils.isNotEmpty(obPath.getInstallPath())) {
            remove(hostId, Collections.singletonList(obPath.getInstallPath()));
        }
    }

    /**
     * Runs the disk bench of the data folder; the agent keeps its result under the run path.
     */
    public void doIoBench(long hostId, String clusterName, ObPath obPath, String runUser) {
        agent(hostId).runIoBench(dataDir(obPath, clusterName), obPath.getRunPath(), runUser);
    }

    /**
     * Fails unless the bench result under the run path has measured stairs.
     */
    public void checkIoBenchOutput(long hostId, ObPath obPath) {
        hostOperationService.checkIoBenchOutput(agent(hostId).getIoBenchOutput(obPath.getRunPath()));
    }

    /**
     * For versions that run under a cgroup (see ocp.operation.ob.cgroup.min-version): creates
     * the "cgroup" folder under the install path.
     */
    public void obInstallPrepareCGroupEnv(long hostId, String obVersion, ObPath obPath, String runUser) {
        if (usesCGroup(obVersion)) {
            agent(hostId).makeDirectories(Collections.singletonList(cgroupDir(obPath)), runUser);
        }
    }

    public void obInstallCleanCGroupEnv(long hostId, String obVersion, ObPath obPath) {
        if (usesCGroup(obVersion)) {
            remove(hostId, Collections.singletonList(cgroupDir(obPath)));
        }
    }

    public void setObServerProcessToSystemdCgroup(long hostId) {
        agent(hostId).setObServerProcessToSystemdCgroup();
    }

    /**
     * Restarts an observer that ran before, from its run path.
     */
    public void startObServerProcess(Long hostId, ObPath obPath, String runUser, ObServerStartupMode startupMode,
            String additionalLibPath) {
        agent(hostId).startObServerProcess(StartObServerProcessArguments.builder()
                .installPath(obPath.getInstallPath())
                .runPath(obPath.getRunPath())
                .runUser(runUser)
                .startupMode(startupMode)
                .startupOptionString(libPathOption(additionalLibPath))
                .build());
    }

    /**
     * Starts an observer of the cluster for the first time, with its address, ports, zone, root
     * servers and options.
     */
    public void startObServerProcess(Long hostId, ObClusterEntity cluster, ObPath obPath, String runUser,
            StartObServerProcessParam param, ObServerStartupMode startupMode) {
        List<String> options = new ArrayList<>();
        options.add("-i " + param.getServerIp());
        options.add("-p " + param.getSqlPort());
        options.add("-P " + param.getSvrPort());
        options.add("-z " + param.getZoneName());
        options.add("-n " + cluster.getName());
        options.add("-c " + cluster.getObClusterId());
        options.add("-d " + dataDir(obPath, cluster.getName()));
        if (CollectionUtils.isNotEmpty(param.getRootServerIps())) {
            options.add("-r " + String.join(";", param.getRootServerIps()));
        }
        if (StringUtils.isNotEmpty(param.getConfigUrl())) {
            options.add("-o obconfig_url=" + param.getConfigUrl());
        }
        if (StringUtils.isNotEmpty(param.getOptionString())) {
            options.add("-o " + param.getOptionString());
        }
        String libPath = libPathOption(param.getAdditionalLibPath());
        if (StringUtils.isNotEmpty(libPath)) {
            options.add(libPath);
        }
        log.info("Starting observer of {} on host {}", cluster.getName(), hostId);
        agent(hostId).startObServerProcess(StartObServerProcessArguments.builder()
                .installPath(obPath.getInstallPath())
                .runPath(obPath.getRunPath())
                .runUser(runUser)
                .startupMode(startupMode)
                .startupOptionString(String.join(" ", options))
                .build());
    }

    public void startObShellServerProcess(Long hostId, String installPath, String runPath, Integer port, String ip,
            String password) {
        agent(hostId).startObShellServerProcess(installPath, runPath, port, ip);
    }

    public void stopShellServerProcess(Long hostId, String installPath) {
        agent(hostId).killProcess(KillProcessRequest.builder()
                .processKeywords(Arrays.asList(installPath, OBSHELL))
                .build());
    }

    /**
     * The observer listening on the SQL port: its pid, paths and user.
     */
    public ObProcessInfoResult getObProcessInfo(Long hostId, Integer sqlPort) {
        return agent(hostId).getObProcessInfo(ObproxyProcessInfoRequest.builder().sqlPort(sqlPort).build());
    }

    public boolean isObServerProcessAccessible(Long hostId, String username, String password) {
        return agent(hostId).isObServerAccessible(username, password);
    }

    /**
     * Creates the install path and the run folders of an arbitration service, and its clog folder.
     */
    public void arbitrationInstallPrepareDirectories(Long hostId, String installPath, String runPath,
            String runUser, String clogPath) {
        List<String> dirs = new ArrayList<>();
        dirs.add(installPath);
        RUN_DIRS.forEach(dir -> dirs.add(runPath + "/" + dir));
        dirs.add(clogPath);
        agent(hostId).makeDirectories(dirs, runUser);
    }

    private boolean usesCGroup(String obVersion) {
        return StringUtils.isNotEmpty(obVersion)
                && new ObVersion(obVersion).compareTo(new ObVersion(propertyManager.getCGroupMinObVersion())) >= 0;
    }

    private static String libPathOption(String additionalLibPath) {
        return StringUtils.isEmpty(additionalLibPath) ? "" : "LD_LIBRARY_PATH=" + additionalLibPath;
    }

    private static String dataDir(ObPath obPath, String clusterName) {
        return obPath.getDataPath() + "/" + clusterName;
    }

    private static String logDir(ObPath obPath, String clusterName) {
        return obPath.getLogPath() + "/" + clusterName;
    }

    private static String cgroupDir(ObPath obPath) {
        return obPath.getInstallPath() + "/cgroup";
    }

    private void remove(long hostId, List<String> paths) {
        log.info("Removing on host {}: {}", hostId, paths);
        agent(hostId).removeFiles(RemoveFilesRequest.builder().pathList(paths).build());
    }

    private AgentExecutor agent(Long hostId) {
        return remoteExecutorFactory.createAgentExecutor(hostId);
    }

    @Autowired
    private HostService hostService;

    /**
     * The data path has room for the datafile_size the observer starts with (when one is given),
     * and the log path for its log_disk_size.
     */
    public void checkObPathUsage(long hostId, ObPath obPath, ObStartupParameters startupParameters) {
        Map<String, String> parameters = startupParameters.toMap();
        if (StringUtils.isNotBlank(parameters.get("datafile_size"))) {
            hostOperationService.checkDiskAvailableSize(hostId, obPath.getDataPath(),
                    DataSize.parse(parameters.get("datafile_size")));
        }
        if (StringUtils.isNotBlank(parameters.get("log_disk_size"))) {
            hostOperationService.checkDiskAvailableSize(hostId, obPath.getLogPath(),
                    DataSize.parse(parameters.get("log_disk_size")));
        }
    }

    /**
     * Writes the host's stored disk bench result as the bench output under the run path, so that
     * the observer reads it instead of a new bench.
     */
    public void generateIoBenchOutput(long hostId, String runPath, String runUser) {
        Host host = hostService.findHost(hostId);
        String content = host.getIoPerformance().stream().map(IoBenchStair::toIoCalibrationInfo)
                .collect(Collectors.joining("\n", "", "\n"));
        agent(hostId).writeFile(runPath + "/etc/io_resource.conf", content, runUser);
    }
}
