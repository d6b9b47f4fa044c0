package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.common.util.hash.ResolvedChecksum;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectItem;
import com.veldevel.ocp.executor.model.compute.request.CheckPortConnectRequest;
import com.veldevel.ocp.executor.model.compute.request.CountProcessRequest;
import com.veldevel.ocp.executor.model.compute.request.InstallPackageRequest;
import com.veldevel.ocp.executor.model.compute.request.KillProcessRequest;
import com.veldevel.ocp.executor.model.compute.request.UninstallPackageRequest;
import com.veldevel.ocp.executor.model.file.request.RemoveFilesRequest;
import com.veldevel.ocp.executor.model.ob.IoBenchOutput;
import com.veldevel.ocp.executor.model.ob.IoBenchStair;
import com.veldevel.ocp.executor.model.pkg.InstallPackageResult;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.storage.softwarepackage.PackageChecksumResolver;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Operations on a saved host through its agent: packages, files, processes and disks. Relative
 * paths are taken by the agent relative to its home.
 */
@Slf4j
@Service
public class HostOperationService {

    /**
     * Where downloaded packages are kept, relative to the agent home.
     */
    private static final String RPM_DIR = "rpms";

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    public InstallPackageResult downloadAndInstallRpm(long hostId, SoftwarePackageMeta packageMeta,
            String installPath) {
        return downloadAndInstallRpm(hostId, packageMeta, installPath, false);
    }

    /**
     * Downloads the package from this server onto the host, checks it against its digest and
     * installs it, under installPath when given. With force, an installed package of the same name
     * is replaced.
     */
    public InstallPackageResult downloadAndInstallRpm(long hostId, SoftwarePackageMeta packageMeta,
            String installPath, boolean force) {
        log.info("Installing {} on host {}, installPath={}", packageMeta.getFileName(), hostId, installPath);
        softwarePackageService.ensureSha256(packageMeta);
        ResolvedChecksum checksum = PackageChecksumResolver.resolve(packageMeta);
        InstallPackageRequest request = InstallPackageRequest.builder()
                .downloadUrl(softwarePackageService.getPackageDownloadUrl(hostId, packageMeta))
                .downloadPath(RPM_DIR)
                .fileName(packageMeta.getFileName())
                .sha1sum(checksum.getChecksum())
                .checksumAlgorithm(checksum.getAlgorithm())
                .installPath(StringUtils.trimToNull(installPath))
                .build();
        InstallPackageResult result = agent(hostId).installPackage(request, force);
        log.info("Installed {} on host {}, result={}", packageMeta.getFileName(), hostId, result);
        return result;
    }

    /**
     * Removes the installed packages of the name (a pattern) from the host; none installed is no
     * error. installPrefix names where a tarball install was unpacked, null for RPMs.
     */
    public void uninstallRpm(long hostId, String packageName, String installPrefix) {
        log.info("Uninstalling {} from host {}", packageName, hostId);
        agent(hostId).uninstallPackage(UninstallPackageRequest.builder()
                .packageName(packageName)
                .installPrefix(installPrefix)
                .build());
    }

    /**
     * Downloads the package file onto the host without installing it; returns its path,
     * "rpms/<file name>".
     */
    public String downloadRpm(Long hostId, SoftwarePackageMeta packageMeta) {
        String path = RPM_DIR + "/" + packageMeta.getFileName();
        agent(hostId).downloadFile(softwarePackageService.getPackageDownloadUrl(hostId, packageMeta), path);
        return path;
    }

    /**
     * Unpacks a downloaded package into "rpms/extract/<file name>".
     */
    public void extractFileInRpm(Long hostId, String rpmPath) {
        String fileName = StringUtils.substringAfterLast("/" + rpmPath, "/");
        agent(hostId).extractPackage(rpmPath, RPM_DIR + "/extract/" + fileName);
    }

    public boolean getFileExists(long hostId, String path) {
        return agent(hostId).fileExists(path);
    }

    public void removeFiles(Long hostId, List<String> paths) {
        agent(hostId).removeFiles(RemoveFilesRequest.builder().pathList(paths).build());
    }

    public boolean commandExists(Long hostId, String command) {
        return agent(hostId).commandExists(command);
    }

    public DiskUsage getDiskUsage(Long hostId, String path) {
        return agent(hostId).getDiskUsage(path);
    }

    /**
     * Fails with COMPUTE_HOST_DISK_SPACE_SIZE_NOT_ENOUGH when less than the size is available.
     */
    public void checkDiskAvailableSize(Long hostId, String path, DataSize size) {
        DiskUsage usage = getDiskUsage(hostId, path);
        ExceptionUtils.require(usage.getAvailableSizeBytes() >= size.toBytes(),
                ErrorCodes.COMPUTE_HOST_DISK_SPACE_SIZE_NOT_ENOUGH, path, size.displayByBinaryUnit(),
                DataSize.ofBytes(usage.getAvailableSizeBytes()).displayByBinaryUnit());
    }

    /**
     * Fails with COMPUTE_HOST_DISK_SPACE_PERCENTAGE_NOT_ENOUGH when less than the percentage of
     * the disk is available.
     */
    public void checkDiskAvailablePercentage(Long hostId, String path, Integer percentage) {
        DiskUsage usage = getDiskUsage(hostId, path);
        long required = usage.getTotalSizeBytes() / 100 * percentage;
        ExceptionUtils.require(usage.getAvailableSizeBytes() >= required,
                ErrorCodes.COMPUTE_HOST_DISK_SPACE_PERCENTAGE_NOT_ENOUGH, path, percentage,
                usage.getAvailableSizeBytes() * 100 / Math.max(usage.getTotalSizeBytes(), 1));
    }

    /**
     * A bench result is good when it has stairs and each one measured some IOPS.
     */
    public void checkIoBenchOutput(IoBenchOutput output) {
        List<IoBenchStair> stairs = output == null ? Collections.emptyList() : output.getIoBenchStairs();
        boolean valid = CollectionUtils.isNotEmpty(stairs) && stairs.stream().allMatch(stair -> stair.getIops() > 0);
        ExceptionUtils.unExpected(valid, "io bench output is invalid", String.valueOf(output));
    }

    public boolean processExists(Long hostId, String processName) {
        return processExists(hostId, processName, null);
    }

    /**
     * Whether a process with the name in its command line runs, and with the port too when given.
     */
    public boolean processExists(Long hostId, String processName, Integer port) {
        return agent(hostId).countProcess(CountProcessRequest.builder()
                .processKeywords(keywords(processName, port))
                .build()) > 0;
    }

    /**
     * Whether the host reaches the port at the address.
     */
    public boolean portConnectable(Long hostId, String ip, Integer port) {
        CheckPortConnectRequest request = new CheckPortConnectRequest();
        request.put(CheckPortConnectItem.builder().ip(ip).portList(Collections.singletonList(port)).build());
        return agent(hostId).checkNetworkConnect(request).isAllConnectable();
    }

    public boolean processNotExists(Long hostId, String processName) {
        return !processExists(hostId, processName);
    }

    /**
     * Kills the processes with the name (and the port, when given) in their command line.
     */
    public void forceStopProcess(Long hostId, String processName, Integer port) {
        log.info("Killing {} (port {}) on host {}", processName, port, hostId);
        agent(hostId).killProcess(KillProcessRequest.builder().processKeywords(keywords(processName, port)).build());
    }

    public void forceStopProcessByName(Long hostId, String processName) {
        forceStopProcess(hostId, processName, null);
    }

    public void setProcessOomScoreAdjByName(long hostId, String processName, long oomScoreAdj) {
        agent(hostId).setProcessOomScoreAdj(processName, oomScoreAdj);
    }

    private static List<String> keywords(String processName, Integer port) {
        List<String> keywords = new ArrayList<>();
        keywords.add(processName);
        if (port != null) {
            keywords.add(String.valueOf(port));
        }
        return keywords;
    }

    private AgentExecutor agent(Long hostId) {
        return remoteExecutorFactory.createAgentExecutor(hostId);
    }
}
