/*
 * Upgrades the OBProxy package on one host by choosing a matching RPM from the software package
 * store and installing it into the proxy's recorded install path. run splits the context's package
 * version into a short version and a build number. It narrows the listed packages by architecture,
 * build and, optionally, operating system, and installs the first match. The install-dir check is
 * an overridable hook that does nothing here, and rollback uninstalls the package by name.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class UpgradeObproxyRpmTask implements Subtask {

    @Override
    public String getName() {
        return "Upgrade Obproxy Rpm";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public void cancel() {

    }

    /**
     * Subclasses may override this hook to check the install directory; this version only logs, so
     * run continues.
     */
    protected void checkInstallDirEmpty(Host host, Context context) {
        // OBProxy does not need to check whether install dir empty here
        log.info("No need to check whether install dir empty here, will return.");
    }

    @Override
    public Context run(Context c) {
        long hostId = ContextUtils.getHostId(c);
        SoftwarePackageService softwarePackageService = Beans.softwarePackageService();
        HostService hostService = Beans.hostService();
        HostOperationService hostOperationService = Beans.hostOperationService();
        Host host = hostService.findHost(hostId);
        // A host without an OBProxy server record fails with OBPROXY_SERVER_NOT_FOUND before any
        // package lookup.
        ObproxyServerEntity obProxyServerEntity = Beans.obproxyServerRepository()
            .findByHostId(hostId)
            .orElseThrow(() -> ExceptionUtils.newException(UnexpectedException.class,
                ErrorCodes.OBPROXY_SERVER_NOT_FOUND, hostId));
        String installPath = obProxyServerEntity.getInstallPath();
        String operatingSystem = ContextUtils.getContextValue(c, ContextKey.OPERATING_SYSTEM);
        String packageName = ContextUtils.getContextValue(c, ContextKey.PACKAGE_NAME);
        String versionStr = ContextUtils.getContextValue(c, ContextKey.PACKAGE_VERSION);
        // Example: "4.2.1-100" gives short version 4.2.1 and build number 100; parts after a
        // second dash are ignored, and a version with no dash fails at parts[1].
        String[] parts = versionStr.split("-");
        String shortVersion = parts[0];
        String buildNumber = parts[1];

        checkInstallDirEmpty(host, c);

        List<SoftwarePackageMeta> packageMetas =
            softwarePackageService.listByNameAndVersionAndArchitecture(packageName, shortVersion,
                host.getArchitecture());
        // Packages with a null build number never match, since equals is called on the context
        // value.
        packageMetas = packageMetas.stream().filter(entity -> buildNumber.equals(entity.getBuildNumber()))
            .collect(Collectors.toList());
        // With no operating system in the context, packages for every operating system stay
        // candidates.
        if (StringUtils.isNotEmpty(operatingSystem)) {
            packageMetas = packageMetas.stream()
                .filter(entity -> operatingSystem.equalsIgnoreCase(entity.getOperatingSystem()))
                .collect(Collectors.toList());
        }
        ExceptionUtils.unExpected(!packageMetas.isEmpty(),
            String.format("no package found for %s with version %s build number %s and architecture %s",
                packageName, shortVersion, buildNumber, host.getArchitecture()));
        // When several packages remain, for example one per operating system when none was given,
        // the first in the listing order is installed.
        SoftwarePackageMeta packageMeta = packageMetas.get(0);

        hostOperationService.downloadAndInstallRpm(hostId, packageMeta, installPath);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        long hostId = ContextUtils.getHostId(c);
        String packageName = ContextUtils.getContextValue(c, ContextKey.PACKAGE_NAME);
        // Removes the package by name only; no earlier version is reinstalled.
        hostOperationService.uninstallRpm(hostId, packageName, null);
        return c;
    }
}
