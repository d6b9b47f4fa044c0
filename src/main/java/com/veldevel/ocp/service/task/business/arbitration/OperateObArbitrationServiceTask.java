/*
 * Registers an arbitration service with an OB cluster, or removes it, as one subtask step, and
 * mirrors the change on the cluster's stored metadata. Both run and rollback load the cluster by
 * the context's cluster id and the arbitration service by ARBITRATION_SERVICE_ID, and build an
 * arbitration operator for that cluster. They then choose add or remove from the
 * OPERATE_ARBITRATION_TYPE context value and save the cluster entity at the end. Rollback performs
 * the opposite operation, guarded by whether the cluster entity currently links an arbitration
 * service.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.OperationArbitrationServiceType;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class OperateObArbitrationServiceTask extends TenantArbitrationServiceHandler implements Subtask {

    @Override
    public String getName() {
        return "Operate ob arbitration service";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }


    @Override
    public Context run(Context ctx) {
        Long clusterId = getClusterId(ctx);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);

        ArbitrationServiceEntity arbitration = getArbitrationServiceEntity(ctx);
        String operation = ContextUtils.getContextValue(ctx, ContextKey.OPERATE_ARBITRATION_TYPE);

        ArbitrationOperator operator = Beans.userObOperatorFactory().createArbitrationOperator(clusterId);

        // For ADD, the inherited cleanArbitrationReplica runs before registration. The operator
        // call then comes before the entity link is set, so if registration throws, the cluster
        // entity is neither changed nor saved.
        if (OperationArbitrationServiceType.ADD.toString().equals(operation)) {
            cleanArbitrationReplica(obClusterEntity, arbitration);
            addArbitrationInfo(operator, arbitration, obClusterEntity);
        }
        if (OperationArbitrationServiceType.REMOVE.toString().equals(operation)) {
            removeArbitrationInfo(operator, arbitration, obClusterEntity);
        }
        // Save also runs when the operation matches neither ADD nor REMOVE; in that case it
        // persists the cluster entity unchanged.
        clusterDaoManager.save(obClusterEntity);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        Long clusterId = getClusterId(ctx);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ArbitrationServiceEntity arbitration = getArbitrationServiceEntity(ctx);
        String operation = ContextUtils.getContextValue(ctx, ContextKey.OPERATE_ARBITRATION_TYPE);
        ArbitrationOperator operator = Beans.userObOperatorFactory().createArbitrationOperator(clusterId);
        // Existence is read from the stored cluster link. ADD is undone only when a link is
        // present, and REMOVE only when it is absent, so a repeated rollback does not repeat the
        // inverse call.
        boolean arbitrationExists = checkArbitrationServiceExists(obClusterEntity);

        if (OperationArbitrationServiceType.ADD.toString().equals(operation) && arbitrationExists) {
            removeArbitrationInfo(operator, arbitration, obClusterEntity);
        }

        if (OperationArbitrationServiceType.REMOVE.toString().equals(operation) && !arbitrationExists) {
            addArbitrationInfo(operator, arbitration, obClusterEntity);
        }

        clusterDaoManager.save(obClusterEntity);
        return ctx;
    }

    /**
     * Nothing to interrupt: the operator calls are not cancellable from here.
     */
    @Override
    public void cancel() {

    }


    /**
     * The cluster is changed first and the link is cleared second, so an operator failure leaves
     * the entity still pointing at the service.
     */
    private static void removeArbitrationInfo(ArbitrationOperator operator,
            ArbitrationServiceEntity arbitration, ObClusterEntity obClusterEntity) {
        operator.removeArbitrationService(arbitration.getSvrIp(), arbitration.getSvrPort());
        obClusterEntity.setArbitrationService(null);
        log.info("Removed arbitration service: {}", arbitration.getId());
    }

    /**
     * Mirrors the removal path: it registers with the cluster first, then links the entity to the
     * arbitration service.
     */
    private static void addArbitrationInfo(ArbitrationOperator operator,
            ArbitrationServiceEntity arbitration, ObClusterEntity obClusterEntity) {
        operator.addArbitrationService(arbitration.getSvrIp(), arbitration.getSvrPort());
        obClusterEntity.setArbitrationService(arbitration);
        log.info("Added arbitration service: {}", arbitration.getId());
    }


    /**
     * Shared by run and rollback, so both log the begin message with the id read from
     * ARBITRATION_SERVICE_ID.
     */
    private static ArbitrationServiceEntity getArbitrationServiceEntity(Context ctx) {
        Long arbitrationId = ContextUtils.getContextLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID);
        log.info("Begin to operate arbitration : {}", arbitrationId);
        ArbitrationDaoManager arbitrationDaoManager = Beans.arbitrationDaoManager();
        return arbitrationDaoManager.nullSafeGet(arbitrationId);
    }

    /**
     * Commons-lang isNotEmpty is false for null, and true for any non-null entity object, since an
     * entity is not a string, array, collection, map or Optional.
     */
    private boolean checkArbitrationServiceExists(ObClusterEntity obClusterEntity) {
        return ObjectUtils.isNotEmpty(obClusterEntity.getArbitrationService());
    }

}
