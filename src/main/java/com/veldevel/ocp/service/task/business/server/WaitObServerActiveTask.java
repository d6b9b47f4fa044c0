/*
 * Plugs an active-state check and a wait period of 20 into AbstractWaitObServerTask, to wait until
 * the cluster reports an observer as active.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WaitObServerActiveTask extends AbstractWaitObServerTask implements Subtask {

    @Override
    public String getName() {
        return "Wait observer active";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    boolean isSatisfied(ObOperator operator, Server server) {
        ObServer obServer = operator.cluster().getServer(server.getIp(), server.getPort());
        // A server missing from the cluster's listing counts as not satisfied rather than raising
        // an error; only an error line is logged.
        if (obServer == null) {
            log.error("get server {} from ob failed", server.getIp());
            return false;
        }
        // observer active or not
        return ObSdkUtils.isServerActive(obServer);
    }

    @Override
    int getWaitPeriod() {
        return 20;
    }
}
