/*
 * Answers which operating system the package on a proxy cluster's servers was built for. Server by
 * server, the host's agent lists the installed packages named obproxy. Each installed version is
 * then matched against the metadb's package records of the same name, version and host
 * architecture, and the first record that matches gives the answer. Only the OBPROXY detection
 * type is handled.
 */
package com.veldevel.ocp.obops.operatingSystem;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.executor.model.compute.PackageInfo;
import com.veldevel.ocp.executor.model.compute.request.FindPackageRequest;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionContext;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionTypeEnum;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finds the operating system of hosts.
 */
@Slf4j
@Service
public class OperatingSystemDetectionService {

    /**
     * Package name the agent is asked to find on each proxy host.
     */
    private static final String OBPROXY_PACKAGE_NAME = "obproxy";

    @Autowired
    private ObproxyDaoManager obproxyDaoManager;

    @Autowired
    private HostService hostService;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    /**
     * The operating system that the package installed on the cluster's servers was built for: the
     * installed package, as its host's agent names it, is looked up among the packages of the
     * metadb. Null when no server's package is found there.
     */
    public String detectOsVersion(PackageOsDetectionContext context) {
        // Any other detection type gets null without the cluster being read.
        if (context.getTypeEnum() != PackageOsDetectionTypeEnum.OBPROXY) {
            return null;
        }
        // The stream is lazy, so servers after the first one that yields a system are never
        // queried through their agents.
        return obproxyDaoManager.getObproxyCluster(context.getClusterId()).getServers().stream()
                .map(this::detectObproxyServerOs)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Null when the host is unknown or when no installed package matches a metadb record; the
     * first match wins.
     */
    private String detectObproxyServerOs(ObproxyServerEntity server) {
        Host host = hostService.findHost(server.getHostId());
        if (host == null) {
            return null;
        }
        for (PackageInfo installed : remoteExecutorFactory.createAgentExecutor(server.getHostId())
                .findPackage(FindPackageRequest.builder().packageName(OBPROXY_PACKAGE_NAME).build())) {
            // An installed version such as 4.2.1-100 splits into version 4.2.1 and build number
            // 100. Without a dash, the whole string is the version and the build number is empty.
            String version = StringUtils.substringBefore(installed.getVersion(), "-");
            String buildNumber = StringUtils.substringAfter(installed.getVersion(), "-");
            for (SoftwarePackageMeta meta : softwarePackageService.listByNameAndVersionAndArchitecture(
                    installed.getPackageName(), version, host.getArchitecture())) {
                // An empty build number accepts the first record of that name, version and
                // architecture; otherwise the record's build number must equal it.
                if (StringUtils.isEmpty(buildNumber) || buildNumber.equals(meta.getBuildNumber())) {
                    log.info("Package {} on host {} is built for {}", meta.getFileName(), host.getId(),
                            meta.getOperatingSystem());
                    return meta.getOperatingSystem();
                }
            }
        }
        return null;
    }
}
