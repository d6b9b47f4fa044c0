/*
 * Installs the OB server RPM named in the context onto a host, into the install path taken from
 * the context's OB path, and undoes this on rollback. rollback uninstalls by the RPM name without
 * its .rpm suffix. When the context holds no target version, rollback also deletes all of the
 * cluster's OB files on that host.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.service.task.business.cluster.helper.ObPathHelper;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class InstallObRpmTask implements Subtask {

    @Override
    public String getName() {
        return "Install OB rpm";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public void cancel() {
        // do nothing when cancel
    }

    /**
     * Public, and read by both run and rollback, so both act on the same RPM name from the
     * context.
     */
    public String getRpmName(Context context) {
        return ContextUtils.getContextValue(context, ContextKey.RPM_NAME);
    }

    @Override
    public Context run(Context c) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        SoftwarePackageService softwarePackageService = Beans.softwarePackageService();

        long hostId = ContextUtils.getHostId(c);
        String rpmName = getRpmName(c);
        // Package metadata is looked up by the full RPM name, including any .rpm suffix.
        SoftwarePackageMeta softwarePackageMeta = softwarePackageService.nullSafeGetPackageByName(rpmName);
        String installPath = ObPathHelper.getObPathFromContext(c).getInstallPath();

        hostOperationService.downloadAndInstallRpm(hostId, softwarePackageMeta, installPath);

        return c;
    }

    @Override
    public Context rollback(Context c) {
        HostOperationService hostOperationService = Beans.hostOperationService();

        long hostId = ContextUtils.getHostId(c);
        String rpmName = getRpmName(c);
        // removeEnd strips only a trailing ".rpm": "server-pkg.rpm" becomes "server-pkg", and a
        // name without the suffix is unchanged.
        String packageName = StringUtils.removeEnd(rpmName, ".rpm");
        hostOperationService.uninstallRpm(hostId, packageName, null);

        String targetVersion = ContextUtils.getContextValue(c, ContextKey.TARGET_VERSION);
        // A null or empty TARGET_VERSION triggers the full file cleanup. When a target version is
        // set, only the RPM is removed and the files stay.
        if (StringUtils.isEmpty(targetVersion)) {
            cleanAllObFiles(c);
        }
        return c;
    }

    private void cleanAllObFiles(Context c) {
        ClusterHostOperationService clusterHostOperationService = Beans.clusterHostOperationService();

        long hostId = ContextUtils.getHostId(c);
        String clusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);
        ObPath obPath = ObPathHelper.getObPathFromContext(c);

        clusterHostOperationService.cleanAllFiles(hostId, clusterName, obPath);
    }

}
