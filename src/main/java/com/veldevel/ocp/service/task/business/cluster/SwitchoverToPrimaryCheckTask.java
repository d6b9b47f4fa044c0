/*
 * Polls the standby cluster's switchover info until its status is TO_PRIMARY, sleeping between
 * polls. If the attempts run out or the thread is interrupted, the not-ready error code is
 * reported. It only reads cluster state, so rollback has nothing to undo. With the defaults there
 * are up to 200 polls 3 seconds apart, about 600 seconds of sleep in all.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.enums.SwitchOverStatus;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.SwitchOverInfo;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class SwitchoverToPrimaryCheckTask implements Subtask {

    /**
     * Maximum number of polls; nothing in this class changes it.
     */
    @Getter
    private int waitTimes = 200;

    private final String waitPeriodConfigKey = "ocp.ob.switchover.check.to.primary.wait-period-seconds";

    @Override
    public String getName() {
        return "Switchover to primary check";
    }

    @Override
    public int getDefaultTimeout() {
        return 20 * 60;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        String clusterIdStr = context.get(ContextKey.STANDBY_CLUSTER_ID.getValue());
        Validate.notNull(clusterIdStr);
        Long clusterId = Long.parseLong(clusterIdStr);

        log.info("begin to check if can switchover standby cluster to primary, standby clusterId={}", clusterId);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);

        // A missing property gives 3 seconds. A non-numeric value makes parseInt throw, and 0
        // makes the loop poll without sleeping.
        int waitPeriod = Optional.ofNullable(Beans.propertyService().getProperty(waitPeriodConfigKey))
                .map(Integer::parseInt)
                .orElse(3);

        boolean isReady = false;
        for (int i = 0; i < waitTimes; i ++) {
            SwitchOverInfo switchOverInfo = operator.getSwitchOverInfo();
            // Readiness is judged by getStatus alone; the switchover status is only logged.
            isReady = SwitchOverStatus.TO_PRIMARY.equals(switchOverInfo.getStatus());
            if (isReady) {
                log.info("ready to switchover to primary, switch status={}", switchOverInfo.getSwitchoverStatus());
                break;
            }
            log.info("ob cluster switch status is {}", switchOverInfo.getSwitchoverStatus());
            waitFor(waitPeriod);
            // waitFor restores the interrupt flag after a caught interrupt, so this check ends the
            // loop early with isReady still false.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
        }

        // Fetched again, even when ready, so the error arguments show the latest status and info.
        SwitchOverInfo switchOverInfo = operator.getSwitchOverInfo();
        ExceptionUtils.unExpected(isReady, ErrorCodes.OB_CLUSTER_SWITCHOVER_STATUS_NOT_READY,
                clusterId, switchOverInfo.getStatus(), switchOverInfo.getSwitchoverInfo());

        log.info("check if can switchover to primary finished");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    /**
     * Catching InterruptedException clears the flag, so it is set again for the loop and any
     * caller to see.
     */
    private void waitFor(int seconds) {
        try {
            log.info("wait for {} seconds", seconds);
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            log.error("failed to wait {} seconds", seconds);
            Thread.currentThread().interrupt();
        }
    }
}
