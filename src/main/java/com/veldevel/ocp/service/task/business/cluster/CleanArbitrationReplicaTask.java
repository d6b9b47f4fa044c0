/*
 * Asks the agent on an arbitration service's host to delete the replicas that service holds for
 * one OB cluster. The arbitration service is loaded by the id in the context, and its host,
 * address, install path and run user identify where and how the cleanup runs. Rollback does
 * nothing and is prohibited.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.ob.request.CleanObArbitrationReplicaRequest;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CleanArbitrationReplicaTask implements Subtask {
    @Override
    public String getName() {
        return "Clean arbitration replica";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        // Both the OB cluster id and the arbitration service id must be present in the context.
        Long obClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OB_CLUSTER_ID);
        Long arbitrationId = ContextUtils.getContextLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID);
        log.info("Begin to clean ob cluster {} replication ob arbitration service {}", obClusterId, arbitrationId);
        ArbitrationServiceEntity arbitration =
            Beans.arbitrationDaoManager().nullSafeGet(arbitrationId);

        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();
        // The executor targets the arbitration service's own host, not an OB server.
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(arbitration.getHost().getId());

        // The request identifies the arbitration process by IP, port, install path and run user,
        // and limits cleanup to the given OB cluster id.
        CleanObArbitrationReplicaRequest request = CleanObArbitrationReplicaRequest.builder()
            .hostIp(arbitration.getSvrIp())
            .svrPort(arbitration.getSvrPort())
            .installPath(arbitration.getInstallPath())
            .runUser(arbitration.getRunUser())
            .obClusterId(obClusterId)
            .build();
        agentExecutor.cleanObArbitrationReplicas(request);
        log.info("Success to clean ob cluster {} replication ob arbitration service {}", obClusterId, arbitrationId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // do nothing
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
