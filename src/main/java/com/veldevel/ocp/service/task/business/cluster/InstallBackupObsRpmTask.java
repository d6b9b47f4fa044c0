/*
 * Installs the OBS rpm selected for the host's zone and uninstalls it on rollback. getRpmName
 * finds the host's server record, takes its zone name, and looks it up in the JSON map stored
 * under MIX_OBS_RPM. run skips when ClusterOperationUtils.isBackupRpmEmpty reports the setting
 * empty; rollback uses its own blank check on the raw context value. The package is resolved from
 * the software package service and installed under the cluster's install path.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.service.task.business.cluster.helper.ObPathHelper;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class InstallBackupObsRpmTask implements Subtask {
    @Override
    public String getName() {
        return "Install OBS rpm";
    }

    @Override
    public int getDefaultTimeout() {
        // One hour, in seconds.
        return 3600;
    }


    /**
     * MIX_OBS_RPM holds zone name to rpm file name, such as a zone mapped to one package file; a
     * zone with no entry yields null.
     */
    private String getRpmName(Context context) {
        long hostId = ContextUtils.getHostId(context);

        String rpmNamesJson = ContextUtils.getContextValue(context, ContextKey.MIX_OBS_RPM);
        Map<String, String> zone2RpmNames = MapUtils.toMap(rpmNamesJson, String.class, String.class);
        // The JSON must parse to a map; a null result is rejected with an illegal-argument error
        // naming the key.
        ExceptionUtils.require(zone2RpmNames != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "MIX_OBS_RPM");
        // The server record for this host must exist, as its zone decides which rpm is used.
        ObServerEntity serverEntity = Beans.clusterDaoManager().nullSafeGetServerByHostId(hostId);
        return zone2RpmNames.get(serverEntity.getZone().getName());
    }

    @Override
    public Context run(Context context) {
        if (ClusterOperationUtils.isBackupRpmEmpty(context)) {
            log.warn("mix_obs_rpm is empty, skip run install OB OBS rpm.");
            return context;
        }

        HostOperationService hostOperationService = Beans.hostOperationService();
        SoftwarePackageService softwarePackageService = Beans.softwarePackageService();
        long hostId = ContextUtils.getHostId(context);
        String rpmName = getRpmName(context);
        // The rpm name must match a stored package, which supplies what downloadAndInstallRpm
        // needs.
        SoftwarePackageMeta softwarePackageMeta = softwarePackageService.nullSafeGetPackageByName(rpmName);
        String installPath = ObPathHelper.getObPathFromContext(context).getInstallPath();
        hostOperationService.downloadAndInstallRpm(hostId, softwarePackageMeta, installPath);

        return context;
    }

    @Override
    public Context rollback(Context context) {
        String rpmNamesJson = ContextUtils.getContextValue(context, ContextKey.MIX_OBS_RPM);
        // isBlank is true for null, empty or whitespace-only text, in which case no rpm is
        // removed.
        if (StringUtils.isBlank(rpmNamesJson)) {
            log.info("skip rollback install OB OBS rpm.");
            return context;
        }

        HostOperationService hostOperationService = Beans.hostOperationService();
        long hostId = ContextUtils.getHostId(context);
        String rpmName = getRpmName(context);
        // Only a trailing .rpm is stripped to give the installed package name, so a file named
        // obs-1.0.rpm becomes obs-1.0.
        String packageName = StringUtils.removeEnd(rpmName, ".rpm");
        hostOperationService.uninstallRpm(hostId, packageName, null);
        return context;
    }

    @Override
    public void cancel() {
        // do nothing
    }
}
