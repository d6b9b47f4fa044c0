/*
 * Manages the OCP agent on a host over an SshExecutor and records the result in the metadata
 * database. It clears out older agent generations by killing their processes, removing their
 * packages and deleting leftover files. It picks an agent package from the package store by host
 * architecture and version, downloads and installs it, writes the agent config, starts it and
 * polls until its three processes show up. It then stores host agent and process records and
 * optional monagent CPU and memory quotas. The full version returned by installOcpAgentRpm is the
 * form getSoftwarePackageId later splits on "-" when no package id is passed to
 * saveHostAgentRecords.
 */
package com.veldevel.ocp.service.compute;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.hash.ResolvedChecksum;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.compute.agent.HostAgentProcessService;
import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.agent.param.CreateHostAgentRequest;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.credential.AgentSecret;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.MetricOnlyConfig;
import com.veldevel.ocp.core.property.EditionSpecificProperty;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.util.tarball.TarballParser;
import com.veldevel.ocp.executor.executor.SshExecutor;
import com.veldevel.ocp.executor.internal.util.OperationCmdUtils;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.executor.model.agent.request.StartOcpAgentRequest;
import com.veldevel.ocp.executor.model.agent.request.UpdateAgentConfigRequest;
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
import com.veldevel.ocp.service.compute.param.SaveHostAgentRecordParam;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.parameter.ConfigParameterService;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.PackageChecksumResolver;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class AgentInstallationTaskService {

    /**
     * Accepts only absolute paths built from word characters ([A-Za-z0-9_]) joined by single
     * slashes, with an optional trailing slash. For example, "/home/admin/ocp_agent/run" matches,
     * while "/", "/data/ocp-agent" (hyphen) and "/tmp/a.b" (dot) do not.
     */
    private static final Pattern PATH_PATTERN = Pattern.compile("^\\/(\\w+\\/?)+$");

    /**
     * Remote directory the package is downloaded into. The trailing slash is part of the value
     * passed to InstallPackageRequest.
     */
    private static final String DEFAULT_DOWNLOAD_PATH = "/tmp/";
    /**
     * 1800 * 1000 = 1,800,000 ms (30 minutes), used as the download timeout in installOcpAgentRpm.
     */
    private static final int DOWNLOAD_TIMEOUT_MILLIS = 1800 * 1000;
    /**
     * 600 * 1000 = 600,000 ms (10 minutes), used as the install timeout in installOcpAgentRpm.
     */
    private static final int INSTALL_TIMEOUT_MILLIS = 600 * 1000;

    /**
     * Used to look up the host row whose architecture selects the package to install.
     */
    @Autowired
    HostDaoManager hostDaoManager;

    @Autowired
    HostAgentService hostAgentService;

    @Autowired
    HostAgentProcessService hostAgentProcessService;

    @Autowired
    SoftwarePackageService softwarePackageService;

    @Autowired
    PropertyManager propertyManager;

    @Autowired
    ConfigParameterService configParameterService;

    /**
     * Kills the listed processes in one request, then uninstalls two package names. A failed kill
     * is only logged, but a failure in either uninstall call propagates to the caller.
     */
    public void uninstallLegacyObAgent(SshExecutor executor) {
        List<String> ocpAgentProcesses =
                Arrays.asList("ob_agentd", "obstat", "ob_sql", "ob_sql_audit",
                        "ob_logtailer", "ob_cleaner", "ob_exporter_1", "ob_exporter_60",
                        "node_exporter_wrapper_ob", "node_exporter_wrapper_obproxy");
        // Read once, so every remote call in this method uses the same timeout.
        Integer timeout = propertyManager.getRemoteCommandDefaultTimeout();

        try {
            KillProcessRequest request = KillProcessRequest.builder()
                    .processKeywords(ocpAgentProcesses)
                    .build();
            executor.killProcessIfExists(request, timeout);
        } catch (RuntimeException ex) {
            // Any RuntimeException from the kill is swallowed here, so the package removal below
            // still runs.
            log.warn("Failed to clean legacy ob-agent processes. Maybe no ob-agent process exist");
        }

        UninstallPackageRequest request = UninstallPackageRequest.builder()
                .packageName("^" + "t-oceanbase-obagent")
                .build();
        executor.uninstallPackageIfExists(request, timeout);
        // The same request object is reused for the second package by replacing its name after the
        // first call has returned.
        request.setPackageName("^" + "t-oceanbase-ob-agent");
        executor.uninstallPackageIfExists(request, timeout);
    }

    /**
     * For each listed process that is running, it tries a supervisord stop and remove if
     * supervisord is running, then kills the process. Afterwards it uninstalls the legacy package
     * without the "^" prefix used in uninstallLegacyObAgent.
     */
    public void uninstallLegacyOcpAgent(SshExecutor executor) {
        List<String> ocpAgentProcesses =
                Arrays.asList("ocp_agentd", "pos_proxy", "node_exporter", "obstat", "obstat2",
                        "ob_logtailer", "ob_cleaner", "ocp_exporter");
        Integer timeout = propertyManager.getRemoteCommandDefaultTimeout();

        CountProcessRequest request = CountProcessRequest.builder()
                .processKeywords(Collections.singletonList("supervisord"))
                .build();
        // Checked once before the loop, so a supervisord that appears or exits while the loop runs
        // does not change which branch is taken.
        boolean isSupervisordExist = executor.countProcess(request, timeout) > 0;

        for (String process : ocpAgentProcesses) {
            request = CountProcessRequest.builder()
                    .processKeywords(Collections.singletonList(process))
                    .build();
            // Processes with a zero count are skipped entirely, so no supervisord or kill request
            // is sent for them.
            if (executor.countProcess(request, timeout) == 0) {
                continue;
            }
            if (isSupervisordExist) {
                try {
                    executor.supervisorStop(SupervisorStopRequest.builder().processName(process).build(), timeout);
                    executor.supervisorRemove(SupervisorRemoveRequest.builder().processName(process).build(), timeout);
                } catch (Exception e) {
                    // Any exception from stop or remove is logged, and the kill below still runs
                    // for this process.
                    log.warn("failed to stop ocp agent process {} by supervisord, "
                            + "maybe it is not daemoned by supervisord", process);
                }
            }
            // Runs for every running process whether or not the supervisord step succeeded.
            executor.killProcessIfExists(KillProcessRequest.builder()
                    .processKeywords(Collections.singletonList(process))
                    .build(), timeout);
        }

        executor.uninstallPackageIfExists(UninstallPackageRequest.builder()
                .packageName("t-oceanbase-ocp-agent")
                .build(), timeout);

    }

    public void removeAgentFiles(SshExecutor executor, List<String> pathList) {
        List<String> convertPathList = pathList.stream()
            .filter(path -> PATH_PATTERN.matcher(path)
            .matches())
            .map(path -> OperationCmdUtils.quote(path) + "/*")
            .collect(Collectors.toList());
        RemoveFilesRequest removeFilesRequest = RemoveFilesRequest.builder().pathList(convertPathList).build();
        executor.removeFiles(removeFilesRequest, propertyManager.getRemoteCommandDefaultTimeout(), true);
    }

    public void uninstallLegacyGoOcpAgent(SshExecutor executor) {
        // Unlike uninstallLegacyOcpAgent, each process is killed without first counting it,
        // relying on killProcessIfExists.
        String[] agentProcesses = new String[] {"ocp_agentd", "ocp_mgragent", "ocp_monagent"};
        Integer timeout = propertyManager.getRemoteCommandDefaultTimeout();

        for (String process : agentProcesses) {
            KillProcessRequest request = KillProcessRequest.builder()
                    .processKeywords(Collections.singletonList(process))
                    .build();
            executor.killProcessIfExists(request, timeout);
        }
        // Removes three package forms in order: the old fixed rpm name, the edition-specific rpm
        // name, and the edition-specific tarball under the agent home's parent directory.
        log.info("Uninstall compatibility history ocp-agent, rpmName={}", "t-oceanbase-ocp-agent");
        UninstallPackageRequest request = UninstallPackageRequest.builder()
                .packageName("t-oceanbase-ocp-agent")
                .build();
        executor.uninstallPackageIfExists(request, timeout);
        log.info("Uninstall ocp-agent, rpmName={}", getOcpAgentName());
        request = UninstallPackageRequest.builder()
                .packageName(getOcpAgentName())
                .build();
        executor.uninstallPackageIfExists(request, timeout);
        log.info("Uninstall ocp-agent, tarballName={}", getOcpAgentName());
        String agentHomePath = propertyManager.getOcpAgentHomePath();
        // Cuts the agent home at its last slash. For example, "/home/admin/ocp_agent" becomes
        // "/home/admin". A home with no slash makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        String installPrefix = agentHomePath.substring(0, agentHomePath.lastIndexOf("/"));
        request = UninstallPackageRequest.builder()
                .packageName(getOcpAgentName())
                .installPrefix(installPrefix)
                .build();
        executor.uninstallAgentTarballPackageIfExists(request, timeout);
    }

    /**
     * Runs the three cleanups in order. An exception from one of them skips the ones after it.
     */
    public void uninstallLegacyHostAgent(SshExecutor executor) {
        uninstallLegacyObAgent(executor);
        uninstallLegacyOcpAgent(executor);
        uninstallLegacyGoOcpAgent(executor);
    }

    // delete tmp files of ocp-agent-*.rpm
    public void removeAgentRpmTempFiles(SshExecutor executor) {
        // Each found package maps to /tmp/<packageName>.rpm. For example, a package named
        // "pkg-1.0" maps to "/tmp/pkg-1.0.rpm".
        String pathTpl = "/tmp/%s";
        Integer timeout = propertyManager.getRemoteCommandDefaultTimeout();
        FindPackageRequest findPackageRequest = FindPackageRequest.builder()
                .packageName(getOcpAgentName())
                .build();
        List<PackageInfo> packageInfos = executor.findPackage(findPackageRequest, timeout);
        // When no installed package is found, no remove request is sent.
        if (CollectionUtils.isNotEmpty(packageInfos)) {
            List<String> pathList = packageInfos.stream()
                    .map(info -> String.format(pathTpl, info.getPackageName() + ".rpm"))
                    .collect(Collectors.toList());
            RemoveFilesRequest removeFilesRequest = RemoveFilesRequest.builder()
                    .pathList(pathList)
                    .build();
            executor.removeFiles(removeFilesRequest, timeout, false);
        }
    }

    /**
     * Picks the package, parses its version from the file name, downloads and installs it with a
     * checksum, and copies the downloaded file into <installHome>/pkg_store/. It returns the
     * parsed full version, which is taken from the file name, not read back from the host.
     */
    public String installOcpAgentRpm(long hostId, String installHome, String installVersion,
            SshExecutor executor, boolean isReinstall, @Nullable Long softwarePackageId) {
        SoftwarePackageMeta tryInstallRpm = null;
        // A null, zero or negative id skips the direct lookup.
        if (softwarePackageId != null && softwarePackageId > 0) {
            tryInstallRpm  = softwarePackageService.getPackageById(softwarePackageId);
        }

        // Also falls back when getPackageById returns null for a positive id. The fallback uses
        // getTryInstallRpm with isLatestVersion false.
        if (tryInstallRpm == null) {
            tryInstallRpm = getTryInstallRpm(hostId, installVersion, isReinstall);
        }
        Version tryInstallVersion = null;
        // The extension chooses the parser: ".rpm" uses RpmParser and ".tar.gz" uses
        // TarballParser. Any other extension goes to ExceptionUtils.throwException with
        // COMMON_UNEXPECTED.
        if (tryInstallRpm.getFileName().endsWith(".rpm")) {
            tryInstallVersion = RpmParser.getVersion(tryInstallRpm.getFileName());
        } else if (tryInstallRpm.getFileName().endsWith(".tar.gz")) {
            tryInstallVersion = TarballParser.getVersion(tryInstallRpm.getFileName());
        } else {
            ExceptionUtils.throwException(ErrorCodes.COMMON_UNEXPECTED, "unsupported ocp-agent package type");
        }
        log.info("download and install ocp-agent start...");
        // ensureSha256 is called before resolve, so the resolver reads the package meta after that
        // step.
        softwarePackageService.ensureSha256(tryInstallRpm);
        ResolvedChecksum resolved = PackageChecksumResolver.resolve(tryInstallRpm);
        // The resolved checksum is put in the sha1sum field whatever algorithm was resolved, and
        // the algorithm travels in checksumAlgorithm.
        InstallPackageRequest request = InstallPackageRequest.builder()
                .downloadUrl(softwarePackageService.getPackageDownloadUrl(hostId, tryInstallRpm))
                .downloadPath(DEFAULT_DOWNLOAD_PATH)
                .fileName(tryInstallRpm.getFileName())
                .sha1sum(resolved.getChecksum())
                .checksumAlgorithm(resolved.getAlgorithm())
                .build();

        // only set an install path when the agent home is not under /home/admin
        String agentHomePathPrefix = installHome.substring(0, installHome.lastIndexOf("/"));
        // Example: installHome "/home/admin/ocp_agent" gives prefix "/home/admin", so no install
        // path is set. "/data/ocp_agent" gives "/data", which is set.
        if (!StringUtils.equals(agentHomePathPrefix, "/home/admin")) {
            request.setInstallPath(agentHomePathPrefix);
        }
        // The download may take up to 30 minutes and the install up to 10, per the constants
        // above.
        InstallPackageResult result = executor.installPackage(request,
                DOWNLOAD_TIMEOUT_MILLIS, INSTALL_TIMEOUT_MILLIS);

        // The source is the package path reported by the install result, so this copy depends on
        // installPackage having returned.
        CopyFileRequest copyFileRequest = CopyFileRequest.builder()
                .sourcePath(result.getPackagePath())
                .targetPath(installHome + "/pkg_store/")
                .build();
        executor.copyFile(copyFileRequest, propertyManager.getRemoteCommandDefaultTimeout());
        log.info("download and install ocp-agent success");

        return tryInstallVersion.getFullVersion();
    }

    /**
     * Builds a parameter object with no CPU or memory quota set, then delegates. Agent and process
     * records are saved inside this method's transaction.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveHostAgentRecords(long hostId, String version, boolean isReinstall, String installHome,
            String mgrPort, String monPort, @Nullable Long softwarePackageId) {
        SaveHostAgentRecordParam param = SaveHostAgentRecordParam.builder()
                .hostId(hostId)
                .version(version)
                .isReinstall(isReinstall)
                .installHome(installHome)
                .mgrPort(mgrPort)
                .monPort(monPort)
                .softwarePackageId(softwarePackageId)
                .build();
        saveHostAgentResourceRecords(param);
    }

    /**
     * Saves the host agent row, then its process row, then any quota configs. With rollbackFor =
     * Exception.class, a checked or unchecked failure in any step rolls back the rows written
     * before it.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveHostAgentResourceRecords(SaveHostAgentRecordParam param) {
        log.info("Saving host agent records: {}", param);
        saveHostAgent(param.getHostId(), param.getVersion(), param.isReinstall(),
                param.getInstallHome(), param.getMgrPort(), param.getMonPort(), param.getSoftwarePackageId());
        saveHostAgentProcess(param.getHostId());

        if (param.getMonCpuQuota() != null) {
            configParameterService.saveAgentResourceConfig(param.getHostId(),
                    "monagent.limit.cpu.quota", ServiceType.HOST, param.getMonCpuQuota());
        }
        if (param.getMonMemoryQuota() != null) {
            // The quota is stored with a "GiB" suffix, for example "4" becomes "4GiB", matching
            // the value written to the agent in configOcpAgent.
            String memoryWithUnit = param.getMonMemoryQuota() + "GiB";
            configParameterService.saveAgentResourceConfig(param.getHostId(),
                    "monagent.limit.memory.quota", ServiceType.HOST, memoryWithUnit);
        }
    }

    public void updateAgentSystemdServiceFile(SshExecutor executor, String agentHome) {
        log.info("update ocp-agent systemd service file, agentHome={}", agentHome);
        executor.updateAgentSystemdServiceFile(agentHome, propertyManager.getRemoteCommandDefaultTimeout());
    }

    /**
     * Issues the start command, then blocks in waitOcpAgentRunning until all three agent processes
     * have been seen or the polling gives up with an exception.
     */
    public void startOcpAgent(SshExecutor executor, String agentHome) {
        log.info("start ocp-agent...");

        StartOcpAgentRequest request = StartOcpAgentRequest.builder()
                .agentHome(agentHome)
                .build();
        executor.startOcpAgent(request, propertyManager.getRemoteCommandDefaultTimeout());
        waitOcpAgentRunning(executor);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteHostAgentRecords(long hostId) {
        log.info("Deleting host agent records: hostId={}", hostId);
        hostAgentService.deleteHostAgentAndProcesses(hostId);
    }

    /**
     * Defaults isLatestVersion to false.
     */
    public SoftwarePackageMeta getTryInstallRpm(long hostId, String installVersion, boolean isReinstall) {
        return getTryInstallRpm(hostId, installVersion, isReinstall, false);
    }

    /**
     * When isReinstall is true, installVersion is parsed into a short version and build number and
     * matched exactly, and isLatestVersion is ignored. Otherwise the match uses only architecture
     * and the latest flag, and installVersion is not read.
     */
    public SoftwarePackageMeta getTryInstallRpm(long hostId,
            String installVersion, boolean isReinstall, boolean isLatestVersion) {
        String architecture = hostDaoManager.findHostEntity(hostId).getArchitecture();
        if (isReinstall) {
            Version installObVersion = new Version(installVersion);
            String pkgVersion = installObVersion.getShortVersion();
            String buildNumber = String.valueOf(installObVersion.getBuildNumber());
            return findMatchingOcpAgentRpm(pkgVersion, buildNumber, architecture);
        } else {
            return findMatchingOcpAgentRpm(architecture, isLatestVersion);
        }
    }

    /**
     * Looks up the host's architecture and passes it to the package service together with the host
     * id.
     */
    public SoftwarePackageMeta getTryInstallRpmFromSystemUpgrade(long hostId) {
        String architecture = hostDaoManager.findHostEntity(hostId).getArchitecture();
        return softwarePackageService.getTryInstallRpmFromSystemUpgrade(hostId, architecture);
    }


    public SoftwarePackageMeta findMatchingOcpAgentRpm(String architecture, boolean isLatestVersion) {
        return softwarePackageService.findMatchingOcpAgentRpm(architecture, isLatestVersion);
    }

    /**
     * Keeps only packages whose build number string equals buildNumber exactly, then lets the
     * package service pick one among them. The not-found message lists name, version and
     * architecture but not the build number.
     */
    public SoftwarePackageMeta findMatchingOcpAgentRpm(String version, String buildNumber, String architecture) {
        List<SoftwarePackageMeta> pkgMetas = softwarePackageService.listByNameAndVersionAndArchitecture(
                getOcpAgentName(), version, architecture);
        List<SoftwarePackageMeta> findPackageList = pkgMetas.stream()
                .filter(meta -> StringUtils.equals(meta.getBuildNumber(), buildNumber))
                .collect(Collectors.toList());
        Optional<SoftwarePackageMeta> softwarePackageMeta =
                softwarePackageService.selectPriorityPackageFromSameVersionAndBuilderNumber(findPackageList);
        if (!softwarePackageMeta.isPresent()) {
            String missingPackageInfo = String.format("[name=%s, version=%s, architecture=%s]",
                    getOcpAgentName(), version, architecture);
            throw ExceptionUtils.newException(ErrorCodes.FILE_PACKAGE_NOT_EXIST, missingPackageInfo);
        }
        return softwarePackageMeta.get();
    }

    /**
     * Polls up to 10 rounds. Each round counts only processes not yet seen, and once a process is
     * seen it is never rechecked. The loop stops as soon as all three have been seen. Otherwise it
     * waits TaskUtils.waitFor(3) between rounds, including after the tenth, and then fails through
     * ExceptionUtils.unExpected.
     */
    private void waitOcpAgentRunning(SshExecutor executor) {
        Integer timeout = propertyManager.getRemoteCommandDefaultTimeout();
        String[] agentProcess = new String[] {"ocp_agentd", "ocp_mgragent", "ocp_monagent"};
        CountProcessRequest request = CountProcessRequest.builder().build();
        boolean[] processRunning = new boolean[agentProcess.length];
        int countRunningProcesses = 0;
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < processRunning.length; j++) {
                // One request object is reused and its keywords are replaced on every pass, even
                // for processes already seen.
                request.setProcessKeywords(Collections.singletonList(agentProcess[j]));
                // Because !processRunning[j] is tested first, countProcess is not called again for
                // a process already counted, so countRunningProcesses cannot exceed the array
                // length.
                if (!processRunning[j] && executor.countProcess(request, timeout) > 0) {
                    countRunningProcesses += 1;
                    processRunning[j] = true;
                    log.info("{} running", agentProcess[j]);
                }
            }
            if (agentProcess.length == countRunningProcesses) {
                break;
            }
            TaskUtils.waitFor(3);
        }
        ExceptionUtils.unExpected(agentProcess.length == countRunningProcesses, "ocp agent processes not running");
    }

    /**
     * Fills a create request and saves it. A null package id is resolved from the version string,
     * and that lookup can yield 0. Reinstalls start in REINSTALLING status and new installs start
     * in AVAILABLE.
     */
    private void saveHostAgent(long hostId, String installedVersion, boolean isReinstall, String installHome,
            String mgrPort, String monPort, @Nullable Long softwarePackageId) {
        CreateHostAgentRequest createHostAgentRequest = new CreateHostAgentRequest();
        if (softwarePackageId == null) {
            softwarePackageId = getSoftwarePackageId(hostId, installedVersion);
        }
        createHostAgentRequest.setSoftwarePackageId(softwarePackageId);
        createHostAgentRequest.setVersion(installedVersion);
        createHostAgentRequest.setInstallHome(installHome);
        // The log directory is always <installHome>/log, for example "/home/admin/ocp_agent/log".
        createHostAgentRequest.setLogHome(installHome + "/log");
        if (isReinstall) {
            createHostAgentRequest.setInitialStatus(HostAgentStatus.REINSTALLING);
        } else {
            createHostAgentRequest.setInitialStatus(HostAgentStatus.AVAILABLE);
        }
        createHostAgentRequest.setMgragentPort(mgrPort);
        createHostAgentRequest.setMonagentPort(monPort);
        hostAgentService.saveHostAgent(hostId, createHostAgentRequest);
    }

    /**
     * Creates one process record for the host with start mode ALWAYS.
     */
    private void saveHostAgentProcess(long hostId) {
        HostAgentProcessService hostAgentProcessService = Beans.hostAgentProcessService();
        hostAgentProcessService.createAgentProcess(hostId, HostAgentProcessStartMode.ALWAYS);
    }

    /**
     * Example: "4.2.1-100" splits into ["4.2.1", "100"] and is looked up by name, version, build
     * and the host's architecture. "4.2.1", "4.2.1-100-x" and "4.2.1-" (split drops the trailing
     * empty part) all return 0, as does a lookup that finds nothing.
     */
    private long getSoftwarePackageId(long hostId, String installAgentVersion) {
        String[] arr = installAgentVersion.split("-");
        if (arr.length != 2) {
            return 0;
        }
        HostEntity host = hostDaoManager.findHostEntity(hostId);
        String version = arr[0];
        String buildVersion = arr[1];
        return softwarePackageService.getPackageAndPriority(getOcpAgentName(), version,
                buildVersion, host.getArchitecture()).map(SoftwarePackageMeta::getId).orElse(0L);
    }

    /**
     * Maps host memory in GiB to {cpu quota, memory quota in GiB without unit}. Bounds are
     * half-open: exactly 300 falls in the second tier, 400 in the third and 1000 in the last. For
     * example, 512 gives ["2.0", "4"].
     */
    public String[] computeMonagentResourceSpec(long totalMemoryGiB) {
        String monagentCpuQuota;
        String monagentMemoryQuota;
        // Below 300 GiB, including zero or negative input, the result is 1.0 CPU and 2 GiB.
        if (totalMemoryGiB < 300) {
            monagentCpuQuota = "1.0";
            monagentMemoryQuota = "2";
        } else if (totalMemoryGiB < 400) {
            // 300GiB ~ 400GiB
            monagentCpuQuota = "1.0";
            monagentMemoryQuota = "3";
        } else if (totalMemoryGiB < 1000) {
            // 400GiB ~ 1000GiB
            monagentCpuQuota = "2.0";
            monagentMemoryQuota = "4";
        } else {
            // 1000GiB and larger
            monagentCpuQuota = "2.0";
            monagentMemoryQuota = "8";
        }
        return new String[] {monagentCpuQuota, monagentMemoryQuota};
    }

    /**
     * Passes null quotas, so neither monagent limit key is written.
     */
    public void configOcpAgent(Long hostId, SshExecutor executor,
            String ocpAgentHomePath, String mgrPort, String monPort) {
        configOcpAgent(hostId, executor, ocpAgentHomePath, mgrPort, monPort, null, null);
    }

    /**
     * Loads the host and the agent credential, then writes auth, metric-only, IP and port settings
     * into the agent home's config in a single remote update. It fails before any remote call if
     * no agent credential exists for the host.
     */
    public void configOcpAgent(Long hostId, SshExecutor executor,
            String ocpAgentHomePath, String mgrPort, String monPort, String monCpuQuota, String monMemoryQuota) {
        HostEntity entity = Beans.hostServiceManager().nullSafeGet(hostId);

        Credential credential = getAgentCredential(hostId);
        AgentSecret agentSecret = credential.getAgentSecret();
        String username = agentSecret.getUsername();
        String password = agentSecret.getPassword();
        MetricOnlyConfig metricOnlyConfig = getMetricOnlyConfig();

        UpdateAgentConfigRequest request = new UpdateAgentConfigRequest();
        request.setAgentHome(ocpAgentHomePath);
        request.addConfig("agent.http.basic.auth.username", username);
        request.addConfig("agent.http.basic.auth.password", password);
        request.addConfig("agent.http.basic.auth.metricAuthEnabled",
                Beans.propertyManager().getAgentAuthMetricEnabled());
        // The metric-only config is sent as a JSON string, not as separate keys.
        request.addConfig("agent.http.basic.auth.metricOnly.config", JsonUtils.toJsonString(metricOnlyConfig));
        request.addConfig("monagent.host.ip", entity.getInnerIpAddress());
        request.addConfig("ocp.agent.manager.http.port", mgrPort);
        request.addConfig("ocp.agent.monitor.http.port", monPort);
        // A null quota leaves its key out of the request rather than writing an empty value.
        if (monCpuQuota != null) {
            request.addConfig("monagent.limit.cpu.quota", monCpuQuota);
        }
        if (monMemoryQuota != null) {
            String memoryWithUnit = monMemoryQuota + "GiB";
            request.addConfig("monagent.limit.memory.quota", memoryWithUnit);
        }
        if (Beans.propertyManager().isUseSpecificAgentHttpIP()) {
            request.addConfig("ocp.agent.http.ip", entity.getInnerIpAddress());
        }

        executor.updateConfig(request, Beans.propertyManager().getRemoteCommandDefaultTimeout());
    }

    /**
     * Fetched through the credential service bean looked up from Beans, not through an injected
     * field.
     */
    private MetricOnlyConfig getMetricOnlyConfig() {
        CredentialService credentialService = Beans.credentialService();
        return credentialService.searchMetricOnlyConfig();
    }

    public ConfigItem getOcpAgentIPConfigItem(Long hostId) {
        HostEntity entity = Beans.hostServiceManager().nullSafeGet(hostId);
        if (Beans.propertyManager().isUseSpecificAgentHttpIP()) {
            return new ConfigItem("ocp.agent.http.ip", entity.getInnerIpAddress());
        } else {
            return new ConfigItem("ocp.agent.http.ip", "0.0.0.0");
        }
    }

    /**
     * Takes the first AGENT credential listed for the host, so if several exist the service's list
     * order decides which one is used. None found raises COMPUTE_HOST_AGENT_CREDENTIAL_NOT_FOUND
     * with the host id.
     */
    private Credential getAgentCredential(Long hostId) {
        CredentialService credentialService = Beans.credentialService();
        Optional<Credential> optional = credentialService
                .listCredentials(AccessTargetType.AGENT, Collections.singletonList(hostId))
                .stream().findFirst();

        ExceptionUtils.require(optional.isPresent(), ErrorCodes.COMPUTE_HOST_AGENT_CREDENTIAL_NOT_FOUND, hostId);
        return optional.get();
    }

    /**
     * Edition-specific package name used for the find, uninstall and package-lookup calls in this
     * class.
     */
    private String getOcpAgentName() {
        return EditionSpecificProperty.getOcpAgentName();
    }


}
