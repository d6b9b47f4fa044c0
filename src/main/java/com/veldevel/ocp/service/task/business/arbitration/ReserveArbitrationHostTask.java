/*
 * Reserves the arbitration service's host under the ARBITRATION service type, tagged with the
 * service name and the software package id, and releases that reservation on rollback. Run loads
 * the arbitration entity by ARBITRATION_SERVICE_ID and the package by RPM_NAME from the context.
 * Rollback needs only the arbitration entity, because releasing a reservation takes no package.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ReserveArbitrationHostTask implements Subtask {


    @Override
    public String getName() {
        return "Reserve arbitration host";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long arbitrationId = ContextUtils.getContextLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID);
        String rpmName = ContextUtils.getContextValue(ctx, ContextKey.RPM_NAME);
        SoftwarePackageMeta softwarePackageMeta = Beans.softwarePackageService().nullSafeGetPackageByName(rpmName);

        ArbitrationServiceEntity entity = Beans.arbitrationDaoManager().nullSafeGet(arbitrationId);
        HostEntity host = entity.getHost();
        // The reservation is keyed by host id, ARBITRATION type and service name, the same three
        // values rollback passes to unReserveHost. The package id is extra data that only
        // reserving needs.
        Beans.hostServiceManager().reserveHost(host.getId(), HostServiceType.ARBITRATION, entity.getServiceName(),
                softwarePackageMeta.getId());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        Long arbitrationId = ContextUtils.getContextLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID);
        ArbitrationServiceEntity entity = Beans.arbitrationDaoManager().nullSafeGet(arbitrationId);
        Beans.hostServiceManager()
                .unReserveHost(entity.getHost().getId(), HostServiceType.ARBITRATION, entity.getServiceName());
        return ctx;
    }

    /**
     * Left empty: there is no in-progress work here that cancel could stop.
     */
    @Override
    public void cancel() {

    }
}
