/*
 * Points an OceanBase cluster at a different arbitration service and blocks until the cluster
 * reports that the switch is complete. run reads the cluster and target service ids from the
 * context. The three-argument replaceArbitration looks up the target entity and asks the cluster
 * which service it uses now. Unless the cluster already names the target, it cleans arbitration
 * replicas, issues the replace from the old address to the new one, and then polls. rollback
 * reuses the same path with the roles swapped, and retry simply reruns run.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObArbitrationService;
import com.veldevel.ocp.service.task.business.arbitration.TenantArbitrationServiceHandler;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ReplaceArbitrationServiceTask extends TenantArbitrationServiceHandler implements Subtask {

    @Override
    public String getName() {
        return "Replace arbitration service";
    }

    @Override
    public int getDefaultTimeout() {
        // One hour, in seconds.
        return 60 * 60;
    }

    @Override
    public Context run(Context ctx) {
        // getClusterId is inherited from TenantArbitrationServiceHandler; the target service id
        // comes from TARGET_ARBITRATION_SERVICE_ID.
        Long clusterId = getClusterId(ctx);
        Long arbitrationId = ContextUtils.getContextLongValue(ctx, ContextKey.TARGET_ARBITRATION_SERVICE_ID);
        replaceArbitration(clusterId, arbitrationId);
        return ctx;
    }

    @Override
    public Context retry(Context ctx) {
        // Rerunning run is enough: replaceArbitration skips the replace step when the cluster
        // already uses the target, and only waits.
        return this.run(ctx);
    }

    @Override
    public Context rollback(Context ctx) {
        Long clusterId = getClusterId(ctx);
        ObClusterEntity clusterEntity = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        Long targetArbitrationId = ContextUtils.getContextLongValue(ctx, ContextKey.TARGET_ARBITRATION_SERVICE_ID);
        // The swap is deliberate: the service recorded on the cluster entity in the metadb becomes
        // the new target, and the task's target entity is passed as the old service. run never
        // writes the metadb, so this moves the cluster back to the service recorded there.
        replaceArbitration(clusterId, clusterEntity.getArbitrationService().getId(),
                Beans.arbitrationDaoManager().nullSafeGet(targetArbitrationId));
        return ctx;
    }

    @Override
    public void cancel() {
        // do nothing
    }

    /**
     * Public entry point: the old service is whatever the cluster entity currently records in the
     * metadb.
     */
    public void replaceArbitration(Long clusterId, Long arbitrationId) {
        ObClusterEntity clusterEntity = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        replaceArbitration(clusterId, arbitrationId, clusterEntity.getArbitrationService());
    }

    private void replaceArbitration(Long clusterId, Long arbitrationId,
            ArbitrationServiceEntity oldArbitrationServiceEntity) {
        ObClusterEntity clusterEntity = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        log.info("Begin to replace arbitration of cluster {} to {}", clusterEntity.getName(), arbitrationId);
        ArbitrationServiceEntity arbitrationServiceEntity =
                Beans.arbitrationDaoManager().nullSafeGet(arbitrationId);
        ArbitrationOperator arbitrationOperator =
                Beans.userObOperatorFactory().createArbitrationOperator(clusterId);
        // Only the first entry the cluster reports is compared with the target's service name.
        ObArbitrationService currentArbitrationService =
                arbitrationOperator.listObArbitrationService().get(0);
        // A match means an earlier attempt already issued the replace, so a retry does not clean
        // replicas or send the command again.
        if (StringUtils.equals(currentArbitrationService.getArbitrationService(),
                arbitrationServiceEntity.getServiceName())) {
            // already replaced, wait until finished
            log.info("Current arbitration service is already {}", currentArbitrationService.getArbitrationService());
            waitReplaceArbitrationSuccess(clusterId, arbitrationServiceEntity);
            return;
        }
        // clean arbitration replicas
        cleanArbitrationReplica(clusterEntity, arbitrationServiceEntity);
        // Both services are addressed by IP and port, the old one first and the target second.
        arbitrationOperator.replaceArbitrationService(oldArbitrationServiceEntity.getSvrIp(),
                oldArbitrationServiceEntity.getSvrPort(), arbitrationServiceEntity.getSvrIp(),
                arbitrationServiceEntity.getSvrPort());
        waitReplaceArbitrationSuccess(clusterId, arbitrationServiceEntity);
        log.info("Success to replace arbitration of cluster {} to {}", clusterEntity.getName(), arbitrationId);
    }

    /**
     * Builds its own operator and polls the cluster through Retry until the predicate returns
     * true, within the bounds passed as its last two arguments.
     */
    private void waitReplaceArbitrationSuccess(Long clusterId, ArbitrationServiceEntity arbitrationServiceEntity) {
        ArbitrationOperator arbitrationOperator =
                Beans.userObOperatorFactory().createArbitrationOperator(clusterId);
        // wait until replace arbitrationService successfully in oceanbase
        Retry.executeUntilWithLimit(() -> {
            List<ObArbitrationService> arbitrationServiceList = arbitrationOperator.listObArbitrationService();
            // An empty list fails with COMMON_NOT_FOUND instead of being treated as not finished
            // yet.
            ExceptionUtils.require(arbitrationServiceList.size() > 0, ErrorCodes.COMMON_NOT_FOUND,
                    new Object[] {ObArbitrationService.class, clusterId});
            ObArbitrationService obArbitrationService = arbitrationServiceList.get(0);
            log.info("Current arbitration info of cluster:{} is {}", clusterId, obArbitrationService);
            // Done means the current service name equals the target's and the previous service
            // field is empty. A name match alone while a previous service is still listed counts
            // as unfinished.
            return StringUtils.equals(obArbitrationService.getArbitrationService(),
                    arbitrationServiceEntity.getServiceName()) &&
                    StringUtils.isEmpty(obArbitrationService.getPreviousArbitrationService());
        }, result -> result, 5, 200);
    }

}
