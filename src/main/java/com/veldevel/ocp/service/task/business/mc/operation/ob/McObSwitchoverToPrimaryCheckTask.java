/*
 * Polls the standby cluster until its switchover status reports TO_PRIMARY. It fails if that
 * status never appears within the polling limit. The standby's operator is created from the
 * cluster name and STANDBY_OB_CLUSTER_ID. Status is read once per round, with a fixed sleep
 * between rounds. A thread interrupt ends the loop early, and the final check then fails unless
 * the status was already ready.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obsdk.enums.SwitchOverStatus;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.SwitchOverInfo;

import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class McObSwitchoverToPrimaryCheckTask implements Subtask {

    /**
     * Up to 200 rounds of 5 seconds each gives at most 1000 seconds of sleeping. That stays below
     * the 1200-second default timeout.
     */
    private final int waitTimes = 200;
    private final int waitPeriod = 5;

    @Override
    public String getName() {
        return "Mc ob switchover to primary check";
    }

    @Override
    public int getDefaultTimeout() {
        return 20 * 60;
    }

    @Override
    public Context run(Context ctx) {
        String clusterName = ctx.get(ContextKey.CLUSTER_NAME);
        Long standbyObClusterId = Long.parseLong(ctx.get(ContextKey.STANDBY_OB_CLUSTER_ID));

        log.info("MC: begin to check if can switchover standby cluster to primary, standby cluster={}",
            clusterName + ":" + standbyObClusterId);

        McObClusterOperatorFactory operatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);

        ObOperator obOperator = operatorFactory.createObOperator(clusterName, standbyObClusterId);
        ClusterOperator operator = obOperator.cluster();
        boolean isReady = false;
        // waitFor restores the interrupt flag, so an interrupt during a sleep makes this condition
        // false on the next round.
        for (int i = 0; i < waitTimes && !Thread.currentThread().isInterrupted(); i++) {
            SwitchOverInfo switchOverInfo = operator.getSwitchOverInfo();
            // Readiness is judged by getStatus, while the log lines print getSwitchoverStatus.
            isReady = SwitchOverStatus.TO_PRIMARY.equals(switchOverInfo.getStatus());
            if (isReady) {
                log.info("MC: ready to switchover to primary, switch status={}",
                    switchOverInfo.getSwitchoverStatus());
                break;
            }
            log.info("MC: ob cluster switch status is {}", switchOverInfo.getSwitchoverStatus());
            this.waitFor(waitPeriod);
        }

        // The info is fetched again so the error message carries the latest status rather than the
        // one from the last round.
        SwitchOverInfo switchOverInfo = operator.getSwitchOverInfo();
        // Fails with OB_CLUSTER_SWITCHOVER_STATUS_NOT_READY unless a round saw TO_PRIMARY.
        ExceptionUtils.unExpected(isReady, ErrorCodes.OB_CLUSTER_SWITCHOVER_STATUS_NOT_READY,
            clusterName + ":" + standbyObClusterId,
            switchOverInfo.getStatus(),
            switchOverInfo.getSwitchoverInfo());
        log.info("MC: check if can switchover to primary finished");
        return ctx;
    }

    /**
     * An interrupt is logged and the thread's interrupt flag is restored, so polling stops.
     */
    private void waitFor(int seconds) {
        try {
            log.info("wait for {} seconds", seconds);
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException ignore) {
            log.error("failed to wait {} seconds", seconds);
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
