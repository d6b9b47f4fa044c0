/*
 * Installs the dependency rpms listed for the host's zone and uninstalls the same list on
 * rollback. getDepRpms reads a JSON map from zone name to a list of rpm file names under
 * DEP_RPM_NAMES and picks the entry for the zone of this host's server record. Each package is
 * looked up by name and installed under the cluster attributes' install path, one at a time in
 * list order.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class InstallDepsTask implements Subtask {

    @Override
    public String getName() {
        return "Install dependencies";
    }

    @Override
    public int getDefaultTimeout() {
        // Ten minutes, in seconds.
        return 600;
    }

    @Override
    public Context run(Context c) {
        SoftwarePackageService softwarePackageService = BeanUtils.getBean(SoftwarePackageService.class);

        long hostId = ContextUtils.getHostId(c);

        List<String> rpms = getDepRpms(hostId, c);
        HostOperationService hostOperationService = Beans.hostOperationService();
        // The install path here comes from the cluster attributes in the context.
        String installPath = ClusterAttributesHelper.getClusterAttributesFromContext(c).getInstallPath();
        // Installs in list order; a failure partway leaves the earlier rpms installed.
        for (String rpm : rpms) {
            hostOperationService.downloadAndInstallRpm(hostId, softwarePackageService.nullSafeGetPackageByName(rpm),
                    installPath);
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        long hostId = ContextUtils.getHostId(c);
        List<String> rpms = getDepRpms(hostId, c);
        HostOperationService hostOperationService = Beans.hostOperationService();
        for (String rpm : rpms) {
            // replace removes every occurrence of .rpm in the name, not just a trailing one; a.rpm
            // becomes a.
            String rpmName = rpm.replace(".rpm", "");
            hostOperationService.uninstallRpm(hostId, rpmName, null);
        }
        return c;
    }

    private List<String> getDepRpms(Long hostId, Context c) {
        String depRepsJsonStr = ContextUtils.getContextValue(c, ContextKey.DEP_RPM_NAMES);
        // No setting means an empty list, so run and rollback then install and remove nothing.
        if (StringUtils.isEmpty(depRepsJsonStr)) {
            return new ArrayList<>();
        }
        // Values are parsed as raw lists, and their elements are then used as rpm name strings.
        Map<String, List> zone2Rpms = MapUtils.toMap(depRepsJsonStr, String.class, List.class);
        ObServerEntity server = Beans.clusterDaoManager().nullSafeGetServerByHostId(hostId);
        // A zone with no entry gets an empty list, so that host installs nothing.
        return Optional.ofNullable(zone2Rpms.get(server.getZone().getName())).orElse(new ArrayList<>());
    }

    @Override
    public void cancel() {
        // do nothing
    }
}
