/*
 * Installs an RPM on one host. It first resolves the package metadata, then asks the host
 * operation service to download and install it. run tries RPM_NAME first. If that lookup throws or
 * returns null, it falls back to PACKAGE_NAME and PACKAGE_VERSION, narrowed by the host's
 * architecture and build number. When the caller left INSTALL_PATH empty, the install path
 * reported by the install is written back into the context. rollback uninstalls by PACKAGE_NAME.
 */
package com.veldevel.ocp.service.task.business.host;

import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.pkg.InstallPackageResult;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class InstallRpmByPackageAndVersionTask implements Subtask {

    @Override
    public String getName() {
        return "Install rpm by package and version";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public void cancel() {}

    /**
     * run calls this hook after the package is resolved and before the download starts. Here it
     * only logs. Because it is protected and not final, a subclass can override it to add a real
     * check.
     */
    protected void checkInstallDirEmpty(Host host, Context c) {
        // install rpm by version doesn't need to check whether install dir is empty
        log.info("No need to check whether install dir empty here, will return.");
    }

    @Override
    public Context run(Context c) {
        SoftwarePackageService softwarePackageService = Beans.softwarePackageService();
        HostService hostService = Beans.hostService();
        HostOperationService hostOperationService = Beans.hostOperationService();

        String rpmName = ContextUtils.getContextValue(c, ContextKey.RPM_NAME);
        String installPath = ContextUtils.getContextValue(c, ContextKey.INSTALL_PATH);

        long hostId = ContextUtils.getHostId(c);
        Host host = hostService.findHost(hostId);

        SoftwarePackageMeta packageMeta = null;
        // A failing lookup is logged and swallowed, so the fallback below gets its chance instead
        // of the task aborting here.
        try {
            packageMeta = softwarePackageService.nullSafeGetPackageByName(rpmName);
        } catch (Exception e) {
            log.warn(
                    "InstallRpmByPackageAndVersionTask get rpm meta from rpmName failed, try get from other information.",
                    e);
        }
        if (packageMeta == null) {
            String packageName = ContextUtils.getContextValue(c, ContextKey.PACKAGE_NAME);
            String versionStr = ContextUtils.getContextValue(c, ContextKey.PACKAGE_VERSION);
            // version format: <version>-<buildNumber>
            String[] parts = versionStr.split("-");
            String shortVersion = parts[0];
            String buildNumber = parts[1];

            List<SoftwarePackageMeta> packageMetas =
                    softwarePackageService.listByNameAndVersionAndArchitecture(packageName, shortVersion, host.getArchitecture());
            // The repository query matches only name, short version and architecture, so the build
            // number is matched here in memory. Several candidates may remain, and the first one
            // is used.
            packageMetas = packageMetas.stream().filter(entity -> buildNumber.equals(entity.getBuildNumber()))
                    .collect(Collectors.toList());
            unExpected(!packageMetas.isEmpty(),
                    String.format("no package found for %s with version %s build number %s and architecture %s",
                            packageName, shortVersion, buildNumber, host.getArchitecture()));

            packageMeta = packageMetas.get(0);
        }
        checkInstallDirEmpty(host, c);

        InstallPackageResult installPackageResult =
                hostOperationService.downloadAndInstallRpm(hostId, packageMeta, installPath);
        // Only a null or empty INSTALL_PATH is replaced, by the path the install reports, so the
        // returned context names where the RPM actually went.
        if (StringUtils.isEmpty(installPath)) {
            c.put(ContextKey.INSTALL_PATH, installPackageResult.getInstallPath());
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        HostOperationService hostOperationService = Beans.hostOperationService();

        long hostId = ContextUtils.getHostId(c);
        String packageName = ContextUtils.getContextValue(c, ContextKey.PACKAGE_NAME);

        // The package to remove is identified by PACKAGE_NAME, not RPM_NAME, and null is passed as
        // the third argument.
        hostOperationService.uninstallRpm(hostId, packageName, null);
        return c;
    }
}
