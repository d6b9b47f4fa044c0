// Stand-in for SSH to a host: acts on the host's folder of this machine (HostFolder) for files, packages, processes and the agent's config; a host without a folder is not reached; answers plainly otherwise.
package com.veldevel.ocp.executor.executor;

import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.internal.connector.Connectors;
import com.veldevel.ocp.executor.internal.connector.HostFolder;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.executor.model.agent.request.StartOcpAgentRequest;
import com.veldevel.ocp.executor.model.agent.request.UpdateAgentConfigRequest;
import com.veldevel.ocp.executor.model.compute.CheckSshConnectResult;
import com.veldevel.ocp.executor.model.compute.InstallPackageResult;
import com.veldevel.ocp.executor.model.compute.PackageInfo;
import com.veldevel.ocp.executor.model.compute.request.CountProcessRequest;
import com.veldevel.ocp.executor.model.compute.request.FindPackageRequest;
import com.veldevel.ocp.executor.model.compute.request.InstallPackageRequest;
import com.veldevel.ocp.executor.model.compute.request.KillProcessRequest;
import com.veldevel.ocp.executor.model.compute.request.SupervisorRemoveRequest;
import com.veldevel.ocp.executor.model.compute.request.SupervisorStopRequest;
import com.veldevel.ocp.executor.model.compute.request.UninstallPackageRequest;
import com.veldevel.ocp.executor.model.file.request.CopyFileRequest;
import com.veldevel.ocp.executor.model.file.request.RemoveFilesRequest;
import com.veldevel.ocp.executor.model.system.CheckPortOccupiedResult;
import com.veldevel.ocp.executor.model.system.NetStatInfo;
import com.veldevel.ocp.executor.model.system.request.CheckPortOccupiedRequest;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Each command sent over SSH, applied to the host's folder: paths of the host lie below it,
 * installed packages and started processes are recorded there. Timeouts are accepted and not
 * needed. The host is reached (logged in to, alive) when its folder exists; a port is occupied
 * when a recorded process names it; other checks of the network answer plainly: no delay.
 */
@Slf4j
public class SshExecutor {

    private static final List<String> AGENT_PROCESSES = List.of("ocp_agentd", "ocp_mgragent", "ocp_monagent");

    private final ConnectProperties connectProperties;

    private final HostFolder host;

    public SshExecutor(ConnectProperties connectProperties) {
        this.connectProperties = connectProperties;
        this.host = Connectors.getConnector(connectProperties);
    }

    public CheckSshConnectResult checkSshConnect(int timeoutMillis) {
        return checkHostAlive(timeoutMillis) ? new CheckSshConnectResult(true, null)
                : new CheckSshConnectResult(false, "no host at " + connectProperties.getAddress());
    }

    public boolean checkHostAlive(Integer timeout) {
        return Files.isDirectory(host.getRoot());
    }

    public Long getNetworkRtt(Integer timeout) {
        return 0L;
    }

    /**
     * The memory of this machine.
     */
    public long getHostTotalMemoryGiB(int timeout) {
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return os.getTotalMemorySize() >> 30;
    }

    /**
     * The architecture of this machine, named as uname -m names it ("x86_64", "aarch64").
     */
    public String getHostArchitecture(Integer timeout) {
        String arch = System.getProperty("os.arch");
        return "amd64".equals(arch) ? "x86_64" : arch;
    }

    /**
     * A listening socket for each process recorded in the host's folder that names the port.
     */
    public CheckPortOccupiedResult checkPortOccupied(CheckPortOccupiedRequest request, Integer timeout) {
        return new CheckPortOccupiedResult(host.findProcessesOfPort(request.getPort()).stream()
                .map(record -> new NetStatInfo("0.0.0.0:" + request.getPort(), "0.0.0.0:*", "LISTEN",
                        record.getProperty("pid") + "/" + record.getProperty("name")))
                .collect(Collectors.toList()));
    }

    // ---- files

    public void copyFile(CopyFileRequest request, Integer timeout) {
        host.copy(request.getSourcePath(), request.getTargetPath());
    }

    public void removeFiles(RemoveFilesRequest request, Integer timeout, boolean useSudo) {
        request.getPathList().forEach(host::remove);
    }

    // ---- packages

    public InstallPackageResult installPackage(InstallPackageRequest request, int downloadTimeoutMillis,
            int installTimeoutMillis) {
        Properties record = host.installPackage(request.getDownloadUrl(), request.getDownloadPath(),
                request.getFileName(), request.getInstallPath(), false);
        log.info("Installed {} on {}", request.getFileName(), connectProperties.getAddress());
        return new InstallPackageResult(record.getProperty("packagePath"), record.getProperty("installPath"));
    }

    public List<PackageInfo> findPackage(FindPackageRequest request, Integer timeout) {
        return host.findPackages(request.getPackageName()).stream()
                .map(record -> new PackageInfo(record.getProperty("name"), record.getProperty("version")))
                .collect(Collectors.toList());
    }

    public void uninstallPackageIfExists(UninstallPackageRequest request, Integer timeout) {
        for (Properties record : host.findPackages(request.getPackageName())) {
            host.removePackage(record.getProperty("name"));
            log.info("Uninstalled {} on {}", record.getProperty("fileName"), connectProperties.getAddress());
        }
    }

    /**
     * Also removes the folder the tarball was unpacked into, under installPrefix.
     */
    public void uninstallAgentTarballPackageIfExists(UninstallPackageRequest request, Integer timeout) {
        for (Properties record : host.findPackages(request.getPackageName())) {
            if (record.getProperty("fileName").endsWith(".tar.gz")) {
                host.removePackage(record.getProperty("name"));
                host.remove(request.getInstallPrefix() + "/" + record.getProperty("name"));
            }
        }
    }

    // ---- processes

    public int countProcess(CountProcessRequest request, Integer timeout) {
        return host.findProcesses(request.getProcessKeywords()).size();
    }

    /**
     * Each keyword names processes to stop, as uninstallLegacyObAgent passes its list.
     */
    public void killProcessIfExists(KillProcessRequest request, Integer timeout) {
        request.getProcessKeywords().forEach(keyword -> host.removeProcesses(List.of(keyword)));
    }

    public void supervisorStop(SupervisorStopRequest request, Integer timeout) {
        host.removeProcesses(List.of(request.getProcessName()));
    }

    public void supervisorRemove(SupervisorRemoveRequest request, Integer timeout) {
        log.info("{} removed from supervisord on {}", request.getProcessName(), connectProperties.getAddress());
    }

    // ---- agent

    /**
     * Writes the agent's systemd unit, /etc/systemd/system/ocp_agent.service, for the agent home.
     */
    public void updateAgentSystemdServiceFile(String agentHome, Integer timeout) {
        host.write("/etc/systemd/system/ocp_agent.service", "[Unit]\nDescription=ocp agent\n\n[Service]\n"
                + "ExecStart=" + agentHome + "/bin/ocp_agentd\nRestart=always\n\n[Install]\n"
                + "WantedBy=multi-user.target\n");
    }

    /**
     * Records the three agent processes as started from the agent home.
     */
    public void startOcpAgent(StartOcpAgentRequest request, Integer timeout) {
        for (String process : AGENT_PROCESSES) {
            host.recordProcess(process, request.getAgentHome() + "/bin/" + process);
        }
    }

    /**
     * Writes the items into conf/config.properties under the agent home, keeping other keys.
     */
    public void updateConfig(UpdateAgentConfigRequest request, Integer timeout) {
        Map<String, String> values = new LinkedHashMap<>();
        for (ConfigItem item : request.getConfigs()) {
            values.put(item.getKey(), StringUtils.defaultString(item.getValue()));
        }
        host.mergeProperties(request.getAgentHome() + "/" + AgentExecutor.AGENT_CONFIG_FILE, values);
    }
}
