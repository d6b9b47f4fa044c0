/*
 * Removes an arbitration service's metadata in a fixed order. It loads the entity, releases the
 * host reservation held under HostServiceType.ARBITRATION for its service name, and deletes the
 * service row. If the service had a group, it then updates that group's priority and deletes the
 * group once no service remains in it. Rollback does nothing and prohibitRollback returns true.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class DeleteArbitrationServiceInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Delete arbitration service info";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        Long arbitrationId = ContextUtils.getContextLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID);

        log.info("Begin to delete arbitration : {}", arbitrationId);
        ArbitrationDaoManager arbitrationDaoManager = Beans.arbitrationDaoManager();
        // Loaded before the delete because the host id, service name and group are read from this
        // entity afterwards.
        ArbitrationServiceEntity arbitration = arbitrationDaoManager.nullSafeGet(arbitrationId);

        // delete reserved port & host
        Beans.hostServiceManager().unReserveHost(arbitration.getHost().getId(), HostServiceType.ARBITRATION,
                arbitration.getServiceName());
        // The host reservation is released before this delete, while the entity's host and service
        // name are still at hand.
        arbitrationDaoManager.deleteArbitrationService(arbitrationId);

        if (arbitration.getArbitrationServiceGroup() != null) {
            ArbitrationServiceGroupEntity group = arbitration.getArbitrationServiceGroup();
            arbitrationDaoManager.updateArbitrationGroupPriority(group);
            // Listed after the delete, so when this service was the group's last member the list
            // is empty and the group row is removed.
            List<ArbitrationServiceEntity> arbitrationInGroup = arbitrationDaoManager.listByArbGroupId(group.getId());
            if (CollectionUtils.isEmpty(arbitrationInGroup)) {
                log.info("Arbitration group {} has no arbitration, remove it", group.getName());
                Beans.arbitrationServiceGroupRepository().deleteById(group.getId());
                log.info("Success to remove arbitration group {}", group.getName());
            }
        }

        log.info("Success to delete arbitration : {}", arbitrationId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {
        // do nothing
    }

}
