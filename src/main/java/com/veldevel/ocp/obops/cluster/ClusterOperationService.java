package com.veldevel.ocp.obops.cluster;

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
}
