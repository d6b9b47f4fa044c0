/*
 * Overrides how the generic submit-upgrade task starts an upgrade, sending it through
 * McObClusterOperationService's upgradeCluster with the same cluster ID and parameters, and
 * returning its task instance.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperationService;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterBinaryParam;
import com.veldevel.ocp.service.task.business.cluster.SubmitClusterUpgradeTask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McSubmitClusterUpgradeTask extends SubmitClusterUpgradeTask {
    @Override
    public TaskInstance submitUpgradeTask(Long clusterId, UpgradeObClusterBinaryParam param) {
        // The service is looked up from BeanUtils on each call, not kept in a field.
        McObClusterOperationService mcObClusterOperationService = BeanUtils
                .getBean(McObClusterOperationService.class);
        // Logs the staged versions, upgrade mode and per-zone operating system list at debug level
        // before submitting.
        log.debug("clusterId={}, stagedVersions={}, upgradeMode={}, operatingSystem={}",
                clusterId, param.getStageVersions(), param.getUpgradeMode(), param.getZonePackageOperatingSystemList());
        return mcObClusterOperationService.upgradeCluster(clusterId, param);
    }
}
