// Stand-in for the client of the agent on a host: acts on the host's folder of this machine (HostFolder) for files, directories, packages, processes and config; the agent answers while its manager process runs there; answers plainly otherwise.
package com.veldevel.ocp.executor.executor;

import com.veldevel.ocp.core.property.EditionSpecificProperty;
import com.veldevel.ocp.core.storage.S3AccessKey;
import com.veldevel.ocp.core.storage.S3ObjectStorageChecker;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.internal.connector.Connectors;
import com.veldevel.ocp.executor.internal.connector.HostFolder;
import com.veldevel.ocp.executor.internal.constant.enums.Protocol;
import com.veldevel.ocp.executor.model.agent.AgentTaskResult;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.executor.model.agent.request.ReinstallAgentRequest;
import com.veldevel.ocp.executor.model.agent.request.UpdateAgentConfigRequest;
import com.veldevel.ocp.executor.model.binlog.request.CheckBinlogMetaDBConnectivityRequest;
import com.veldevel.ocp.executor.model.binlog.result.CheckBinlogMetaDBConnectivityResult;
import com.veldevel.ocp.executor.model.compute.BindCpuCoreResult;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectItem;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectResult;
import com.veldevel.ocp.executor.model.compute.CheckPortOccupiedResult;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.executor.model.compute.PackageInfo;
import com.veldevel.ocp.executor.model.compute.request.BindCpuCoreConfigRequest;
import com.veldevel.ocp.executor.model.compute.request.CheckPortConnectRequest;
import com.veldevel.ocp.executor.model.compute.request.CheckPortOccupiedRequest;
import com.veldevel.ocp.executor.model.compute.request.CountProcessRequest;
import com.veldevel.ocp.executor.model.compute.request.FindPackageRequest;
import com.veldevel.ocp.executor.model.compute.request.InstallPackageRequest;
import com.veldevel.ocp.executor.model.compute.request.KillProcessRequest;
import com.veldevel.ocp.executor.model.compute.request.UninstallPackageRequest;
import com.veldevel.ocp.executor.model.file.request.RemoveFilesRequest;
import com.veldevel.ocp.executor.model.logservice.StorageConnectivityResult;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceCheckStorageRequest;
import com.veldevel.ocp.executor.model.ob.IoBenchOutput;
import com.veldevel.ocp.executor.model.ob.MakeDepsLibDirRequest;
import com.veldevel.ocp.executor.model.ob.MakeJniPackageSymlinkRequest;
import com.veldevel.ocp.executor.model.ob.ObProcessInfoResult;
import com.veldevel.ocp.executor.model.ob.PrepareJvmDepsLibDirectoriesRequest;
import com.veldevel.ocp.executor.model.ob.StartObServerProcessArguments;
import com.veldevel.ocp.executor.model.ob.request.BootstrapRequest;
import com.veldevel.ocp.executor.model.ob.request.CleanObArbitrationReplicaRequest;
import com.veldevel.ocp.executor.model.ob.request.RunUpgradeScriptRequest;
import com.veldevel.ocp.executor.model.ob.request.StartArbitrationServiceRequest;
import com.veldevel.ocp.executor.model.obproxy.ObproxyProcessInfoResult;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyProcessInfoRequest;
import com.veldevel.ocp.executor.model.pkg.InstallPackageResult;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.executor.model.system.JdkVersionInfo;
import com.veldevel.ocp.executor.model.system.JdkVersionsResult;
import com.veldevel.ocp.executor.model.system.request.GetJdkVersionsRequest;
import com.veldevel.ocp.service.ob.obsdk.mock.operator.MockStandbyClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.mock.operator.MockTopologyClusterOperator;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Each call of the agent, applied to the host's folder: paths of the host lie below it, installed
 * packages and started processes are recorded there. The agent answers the host time while its
 * manager process (ocp_mgragent) is recorded as running. A port of another address is reached when
 * a process recorded in that address's folder names it. A database is reached where its host's
 * folder runs an observer at its SQL port or holds a proxy of that port. A port here is occupied
 * when a recorded process names it; the observer is accessible while one runs here; the storage
 * check lists the buckets of the endpoint. Other calls that would need the network or a real
 * process answer plainly: success, nothing found.
 */
@Slf4j
public class AgentExecutor {

    static final String AGENT_CONFIG_FILE = "conf/config.properties";

    private static final String AGENT_MANAGER = "ocp_mgragent";

    private final ConnectProperties connectProperties;

    private final HostFolder host;

    public AgentExecutor(ConnectProperties connectProperties) {
        this.connectProperties = connectProperties;
        this.host = Connectors.getConnector(connectProperties);
    }

    // ---- host

    public OffsetDateTime getHostTime() {
        if (host.findProcesses(List.of(AGENT_MANAGER)).isEmpty()) {
            throw new IllegalStateException("agent of " + connectProperties.getAddress() + " does not answer");
        }
        return OffsetDateTime.now();
    }

    public HostInfoResult getRemoteHostInfo() {
        return HostInfoResult.builder()
                .hostname(connectProperties.getAddress())
                .architecture(System.getProperty("os.arch"))
                .osName(System.getProperty("os.name"))
                .cpuFlags(Collections.emptyList())
                .totalMemory(((com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory
                        .getOperatingSystemMXBean()).getTotalMemorySize() / (1024L * 1024 * 1024) + "G")
                .build();
    }

    public JdkVersionsResult getJdkVersions(GetJdkVersionsRequest request) {
        return new JdkVersionsResult(new JdkVersionInfo(connectProperties.getAddress(),
                System.getProperty("java.version"), System.getProperty("java.home")));
    }

    public boolean commandExists(String command) {
        return true;
    }

    public DiskUsage getDiskUsage(String path) {
        long[] usage = host.diskUsage();
        return new DiskUsage(path, usage[0], usage[1], usage[2]);
    }

    // ---- files

    public boolean fileExists(String path) {
        return host.exists(path);
    }

    /**
     * Alarms the agent raised about itself; the folder raises none.
     */
    public List<String> getAgentAlarms() {
        return Collections.emptyList();
    }

    public List<String> listFiles(String path) {
        return host.list(path);
    }

    /**
     * The owner is not set: the folder belongs to the user of this process.
     */
    public void makeDirectories(List<String> paths, String owner) {
        paths.forEach(host::makeDirectories);
    }

    public void removeFiles(RemoveFilesRequest request) {
        request.getPathList().forEach(host::remove);
    }

    public void downloadFile(String url, String path) {
        host.download(url, path);
    }

    /**
     * Nothing is unpacked: the target folder is created.
     */
    public void extractPackage(String packagePath, String targetPath) {
        host.makeDirectories(targetPath);
    }

    // ---- packages

    public InstallPackageResult installPackage(InstallPackageRequest request, boolean force) {
        Properties record = host.installPackage(request.getDownloadUrl(), request.getDownloadPath(),
                request.getFileName(), request.getInstallPath(), force);
        log.info("Installed {} on {}", request.getFileName(), connectProperties.getAddress());
        return new InstallPackageResult(record.getProperty("packagePath"), record.getProperty("installPath"));
    }

    /**
     * Removes every installed package the name pattern finds; none found is no error.
     */
    public void uninstallPackage(UninstallPackageRequest request) {
        for (Properties record : host.findPackages(request.getPackageName())) {
            host.removePackage(record.getProperty("name"));
            log.info("Uninstalled {} on {}", record.getProperty("fileName"), connectProperties.getAddress());
        }
    }

    public List<PackageInfo> findPackage(FindPackageRequest request) {
        return host.findPackages(request.getPackageName()).stream()
                .map(record -> new PackageInfo(record.getProperty("name"), record.getProperty("version")))
                .collect(Collectors.toList());
    }

    // ---- processes

    public int countProcess(CountProcessRequest request) {
        return host.findProcesses(request.getProcessKeywords()).size();
    }

    public void killProcess(KillProcessRequest request) {
        host.removeProcesses(request.getProcessKeywords());
    }

    public void startProcess(String name, String commandLine) {
        host.recordProcess(name, commandLine);
    }

    public void setProcessOomScoreAdj(String processName, long oomScoreAdj) {
        log.info("oom_score_adj of {} on {} set to {}", processName, connectProperties.getAddress(), oomScoreAdj);
    }

    /**
     * Like observer, which keeps the options of its first start in etc/ of its run path and reads
     * them back when started without ports, the options given with "-P" are saved there.
     */
    public void startObServerProcess(StartObServerProcessArguments arguments) {
        String options = StringUtils.defaultString(arguments.getStartupOptionString());
        String saved = arguments.getRunPath() + "/etc/observer.options";
        if (options.contains("-P ")) {
            host.write(saved, options);
        } else if (host.exists(saved)) {
            options = host.read(saved) + " " + options;
        }
        host.recordProcess("observer", arguments.getInstallPath() + "/bin/observer "
                + options + " #runPath=" + arguments.getRunPath() + " runUser=" + arguments.getRunUser());
    }

    public void startObShellServerProcess(String installPath, String runPath, Integer port, String ip) {
        host.recordProcess("obshell", installPath + "/bin/obshell daemon --ip " + ip + " --port " + port);
    }

    public void startArbitrationServiceProcess(StartArbitrationServiceRequest request) {
        host.recordProcess("arbitration", request.getInstallPath() + "/bin/observer --nodaemon "
                + StringUtils.defaultString(request.getStartupOptionString()) + " -p " + request.getSvrPort());
    }

    public void setObServerProcessToSystemdCgroup() {
        log.info("observer of {} moved to its systemd cgroup", connectProperties.getAddress());
    }

    /**
     * The recorded observer process started with "-p sqlPort"; an empty result when there is none.
     */
    public ObProcessInfoResult getObProcessInfo(ObproxyProcessInfoRequest request) {
        List<Properties> found = observers(host, request.getSqlPort());
        if (found.isEmpty()) {
            return new ObProcessInfoResult();
        }
        String command = found.get(0).getProperty("command");
        return ObProcessInfoResult.builder()
                .pid(NumberUtils.createInteger(found.get(0).getProperty("pid")))
                .installPath(StringUtils.substringBefore(command, "/bin/observer"))
                .runPath(StringUtils.substringBetween(command, "#runPath=", " runUser="))
                .runUser(StringUtils.substringAfter(command, " runUser="))
                .build();
    }

    /**
     * The recorded proxy process started with "-p sqlPort"; an empty result when there is none.
     */
    public ObproxyProcessInfoResult getObproxyProcessInfo(ObproxyProcessInfoRequest request) {
        List<Properties> found = host.findProcessRecords(List.of("/bin/obproxy", "-p " + request.getSqlPort() + " "));
        if (found.isEmpty()) {
            return new ObproxyProcessInfoResult();
        }
        return new ObproxyProcessInfoResult(NumberUtils.createInteger(found.get(0).getProperty("pid")),
                StringUtils.substringBefore(found.get(0).getProperty("command"), "/bin/obproxy"));
    }

    /**
     * Accessible while an observer process runs in the host's folder.
     */
    public boolean isObServerAccessible(String username, String password) {
        return host.findProcessRecords(List.of("/bin/observer")).stream()
                .anyMatch(record -> "observer".equals(record.getProperty("name")));
    }

    // ---- network

    /**
     * A port of an address is reached when a process recorded in that address's folder names the
     * port on its command line.
     */
    public CheckPortConnectResult checkNetworkConnect(CheckPortConnectRequest request) {
        List<CheckPortConnectItem> unconnectable = new ArrayList<>();
        for (CheckPortConnectItem item : request.getItems()) {
            HostFolder target = Connectors.getConnector(ConnectProperties.builder()
                    .protocol(connectProperties.getProtocol()).address(item.getIp()).build());
            List<Integer> closed = item.getPortList().stream()
                    .filter(port -> target.findProcessesOfPort(port).isEmpty()).collect(Collectors.toList());
            if (!closed.isEmpty()) {
                unconnectable.add(new CheckPortConnectItem(item.getIp(), closed));
            }
        }
        return new CheckPortConnectResult(unconnectable);
    }

    /**
     * A port is occupied when a process recorded in the host's folder names it.
     */
    public CheckPortOccupiedResult checkPortOccupied(CheckPortOccupiedRequest request) {
        return new CheckPortOccupiedResult(request.getPortList().stream()
                .map(port -> new CheckPortOccupiedResult.PortOccupied(port, !host.findProcessesOfPort(port).isEmpty()))
                .collect(Collectors.toList()));
    }

    /**
     * Tries the address: it answers when its host's folder runs an observer at the port or holds a
     * proxy of that port (obproxy/<port>/); otherwise a NETWORK failure.
     */
    public CheckBinlogMetaDBConnectivityResult checkBinlogMetaDBConnectivityWithDetail(
            CheckBinlogMetaDBConnectivityRequest request) {
        if (!answers(request.getHost(), request.getPort())) {
            return CheckBinlogMetaDBConnectivityResult.builder().connectable(false)
                    .errorType(CheckBinlogMetaDBConnectivityResult.ErrorType.NETWORK)
                    .message("connect to " + request.getHost() + ":" + request.getPort() + " refused").build();
        }
        return CheckBinlogMetaDBConnectivityResult.builder().connectable(true).build();
    }

    /**
     * Whether the address answers at the port: its host's folder runs an observer at that SQL port
     * or holds a proxy of that port (obproxy/<port>/).
     */
    public static boolean answers(String address, Integer port) {
        HostFolder target = Connectors.getConnector(ConnectProperties.builder().protocol(Protocol.HTTP)
                .address(address).build());
        return !observers(target, port).isEmpty() || target.exists("obproxy/" + port);
    }

    /**
     * Lists the buckets at the request's endpoint with its key, as the integration's validation does.
     */
    public StorageConnectivityResult checkLogServiceStorageConnectivity(LogServiceCheckStorageRequest request) {
        try {
            new S3ObjectStorageChecker(S3AccessKey.builder().endpoint(request.getAccessDomainName())
                    .region(request.getRegion()).accessKeyId(request.getAccessKeyId())
                    .accessKeySecret(request.getAccessKeySecret()).build()).checkConnectivity();
            return new StorageConnectivityResult(true, null);
        } catch (RuntimeException e) {
            return new StorageConnectivityResult(false, e.getMessage());
        }
    }

    // ---- database server

    /**
     * Records the cores on the process of the pid (drops them to unbind); fails when no process
     * has the pid.
     */
    public BindCpuCoreResult bindCpuCore(BindCpuCoreConfigRequest request) {
        boolean bind = !"UNBIND".equalsIgnoreCase(request.getBindOperation());
        if (!host.bindProcess(request.getPid(), bind ? request.getCpuCoreBindRange() : null)) {
            throw new IllegalStateException("no process " + request.getPid() + " on " + connectProperties.getAddress());
        }
        return new BindCpuCoreResult(bind);
    }

    public void cleanObArbitrationReplicas(CleanObArbitrationReplicaRequest request) {
        log.info("Replicas of cluster {} removed from arbitration {}", request.getObClusterId(), request.getHostIp());
    }

    public void depsLibPrepareDirectories(MakeDepsLibDirRequest request) {
        host.makeDirectories(request.getInstallPath() + "/jni_packages/" + request.getJniPackageVersion());
    }

    public void createJniPackageSymlink(MakeJniPackageSymlinkRequest request) {
        host.symlink(request.getInstallPath() + "/jni_packages/current",
                request.getInstallPath() + "/jni_packages/" + request.getJniPackageVersion());
    }

    public void prepareJvmDepsLibDirectories(PrepareJvmDepsLibDirectoriesRequest request) {
        host.copy(request.getCopySourcePath(), request.getCopyTargetPath());
        host.symlink(request.getSymlinkTargetPath(), request.getSymlinkSourcePath());
    }

    /**
     * No disk bench is run here: nothing is measured.
     */
    public void runIoBench(String dataPath, String runPath, String runUser) {
        log.info("Disk bench of {} on {} not run: no disk to measure", dataPath, connectProperties.getAddress());
    }

    public IoBenchOutput getIoBenchOutput(String runPath) {
        return new IoBenchOutput(new ArrayList<>());
    }

    // ---- agent config

    /**
     * Writes the items into conf/config.properties under the agent home (when none is given, the
     * home its running manager was started from), keeping other keys.
     */
    public void updateConfig(UpdateAgentConfigRequest request) {
        Map<String, String> values = new LinkedHashMap<>();
        for (ConfigItem item : request.getConfigs()) {
            values.put(item.getKey(), StringUtils.defaultString(item.getValue()));
        }
        String home = Optional.ofNullable(request.getAgentHome()).or(() -> host.findProcesses(List.of(AGENT_MANAGER))
                .stream().findFirst().map(command -> StringUtils.substringBefore(command, "/bin/" + AGENT_MANAGER)))
                .orElseThrow(() -> new IllegalStateException("agent of " + connectProperties.getAddress()
                        + " does not answer"));
        host.mergeProperties(home + "/" + AGENT_CONFIG_FILE, values);
    }

    // ---- async tasks: they finish at once

    /**
     * Bootstraps the cluster of the observer listening on the SQL port here (its "-n" and "-c"); a
     * standby's bootstrap makes its servers a standby cluster (MockStandbyClusterOperator).
     */
    public void bootstrap(BootstrapRequest request) {
        String sqlPort = "-p " + request.getSqlPort() + " ";
        MockTopologyClusterOperator.observerOptions(connectProperties.getAddress(), sqlPort)
                .map(o -> MockTopologyClusterOperator.key(o.get("-n"), o.get("-c")))
                .ifPresent(key -> MockTopologyClusterOperator.bootstrap(key, request.getRsList(),
                        request.getSqlPort()));
        if (request.isStandby()) {
            MockStandbyClusterOperator.bootstrappedStandby(request.getRsList().stream()
                    .map(rs -> rs.getIp() + ":" + request.getSqlPort()).toList());
        }
        host.recordAgentTask(request.getTaskToken());
    }

    public void runUpgradeScript(RunUpgradeScriptRequest request) {
        host.recordAgentTask(request.getTaskToken());
    }

    /**
     * Installs the agent package of the version from the source in place of the installed one
     * (under its name; the edition's agent name when none is installed).
     */
    public void reinstallAgent(ReinstallAgentRequest request) {
        String name = host.findPackages("^" + EditionSpecificProperty.getOcpAgentName()).stream()
                .map(record -> record.getProperty("name")).findFirst()
                .orElse(EditionSpecificProperty.getOcpAgentName());
        host.installPackage(request.getSource(), "/tmp", name + "-" + request.getVersion() + ".rpm", null, true);
        log.info("Reinstalled {} {} on {}", name, request.getVersion(), connectProperties.getAddress());
        host.recordAgentTask(request.getTaskToken());
    }

    /**
     * Fails with "task not found" for a token the agent never got.
     */
    public AgentTaskResult getAgentTask(String taskToken) {
        if (!host.hasAgentTask(taskToken)) {
            throw new IllegalStateException("task not found: " + taskToken);
        }
        return new AgentTaskResult(taskToken, true, true, null);
    }

    public void rollbackAgentTask(String taskToken) {
        if (!host.hasAgentTask(taskToken)) {
            throw new IllegalStateException("task not found: " + taskToken);
        }
        host.removeAgentTask(taskToken);
    }

    /**
     * Writes the text into the file, making its folder; the owner is not applied here.
     */
    public void writeFile(String path, String content, String owner) {
        host.write(path, content);
    }

    private static List<Properties> observers(HostFolder folder, Integer sqlPort) {
        return folder.findProcessRecords(List.of("/bin/observer", "-p " + sqlPort + " "));
    }
}
