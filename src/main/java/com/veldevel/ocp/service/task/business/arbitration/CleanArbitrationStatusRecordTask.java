/*
 * Deletes the arbitration status monitor records for every cluster linked to the arbitration
 * services named in the context. Service ids are read using ARBITRATION_SERVICE_ID and
 * ARBITRATION_SERVICE_IDS, and the services are loaded in one listByIdIn call. Their clusters are
 * flattened into a list of cluster ids, and deleteAllByClusterIdIn removes the rows for those
 * clusters. Rollback and cancel do nothing, so deleted records are not restored.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.monitordb.repo.ob.ObServerArbitrationStatusRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CleanArbitrationStatusRecordTask implements Subtask {

    @Override
    public String getName() {
        return "Clean arbitration status monitor records";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        List<Long> arbIds = ContextUtils.getContextLongList(ctx, ContextKey.ARBITRATION_SERVICE_ID,
                ContextKey.ARBITRATION_SERVICE_IDS);
        ArbitrationDaoManager arbitrationDaoManager = Beans.arbitrationDaoManager();
        List<ArbitrationServiceEntity> arbitrationServices = arbitrationDaoManager.listByIdIn(arbIds);
        // A cluster linked to several of the services appears once per service; the list is not
        // deduplicated before the delete.
        List<Long> clusterIdList = arbitrationServices.stream()
                .flatMap(arb -> arb.getClusters().stream())
                .map(ObClusterEntity::getId)
                .collect(Collectors.toList());

        log.info("Clean cluster {} arbitration status records", clusterIdList);

        ObServerArbitrationStatusRepository obServerArbitrationStatusRepository = Beans.obServerArbitrationStatusRepository();
        obServerArbitrationStatusRepository.deleteAllByClusterIdIn(clusterIdList);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // do nothing
        return ctx;
    }

    @Override
    public void cancel() {
        // do nothing
    }
}
