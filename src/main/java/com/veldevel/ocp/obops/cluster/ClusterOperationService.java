package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.util.rpm.RpmUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Operations on managed clusters that are run as tasks.
 */
@Service
public class ClusterOperationService {

    @org.springframework.beans.factory.annotation.Autowired
    private com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager taskInstanceManager;

    /**
     * Submits adding the arbitration service to the cluster (and, when asked, enabling it for the
     * cluster's tenants) as a task.
     */
    public com.veldevel.ocp.core.task.engine.model.TaskInstance addArbitrationAsync(Long clusterId,
            com.veldevel.ocp.obops.cluster.param.AddArbitrationParam param) {
        com.veldevel.ocp.core.task.common.Context context = new com.veldevel.ocp.core.task.common.Context();
        context.put(com.veldevel.ocp.core.task.common.ContextKey.CLUSTER_ID, clusterId);
        context.put(com.veldevel.ocp.core.task.common.ContextKey.ARBITRATION_SERVICE_ID,
                param.getArbitrationServiceId());
        context.put(com.veldevel.ocp.core.task.common.ContextKey.OPERATE_ARBITRATION_TYPE,
                com.veldevel.ocp.core.constant.ob.arbitration.OperationArbitrationServiceType.ADD.name());
        return taskInstanceManager.submitManualTask(new com.veldevel.ocp.core.task.runtime.TemplateBuilder()
                .name("Add arbitration service")
                .andThen(new com.veldevel.ocp.service.task.business.arbitration.OperateObArbitrationServiceTask())
                .andThen(new com.veldevel.ocp.service.task.business.cluster.EnableTenantArbitrationServiceTask(),
                        Boolean.TRUE.equals(param.getEnabledArbitration()))
                .build(), context);
    }

    @Autowired
    private SoftwarePackageRepository softwarePackageRepository;

    /**
     * File names of the stored database server packages, of the architecture and operating
     * system when given (a package that names no system counts as the default one). Stored
     * packages carry no edition, so the edition does not narrow the list.
     */
    public List<String> getAllObRpms(String architecture, String operatingSystem, String edition) {
        return softwarePackageRepository.findAll().stream()
                .filter(p -> RpmParser.isObRpmPackage(p.getFileName()))
                .filter(p -> architecture == null || StringUtils.equals(architecture, p.getArchitecture()))
                .filter(p -> operatingSystem == null || StringUtils.equals(operatingSystem,
                        StringUtils.defaultIfEmpty(p.getOperatingSystem(), RpmUtils.getDefaultOs())))
                .map(SoftwarePackageEntity::getFileName)
                .collect(Collectors.toList());
    }
}
