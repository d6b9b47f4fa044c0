/*
 * Plugs into AbstractWaitObServerTask a condition that holds once the inherited isServerDeleted
 * check reports the observer gone. It uses a wait period of 20 and has the largest default timeout
 * of the wait tasks here.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obsdk.operator.ObOperator;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WaitObServerDeleteTask extends AbstractWaitObServerTask implements Subtask {

    @Override
    public String getName() {
        return "Wait observer delete";
    }

    @Override
    public int getDefaultTimeout() {
        return 604800;
    }

    @Override
    boolean isSatisfied(ObOperator operator, Server server) {
        return isServerDeleted(operator, server);
    }

    @Override
    int getWaitPeriod() {
        return 20;
    }
}
