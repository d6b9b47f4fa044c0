/*
 * Supplies PrepareClusterStatusTask with the statuses for disabling cluster SSL authentication:
 * former RUNNING, work SSL_DISABLING, and RUNNING again as the target.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

public class PrepareDisableObClusterSSLTask extends PrepareClusterStatusTask {

    @Override
    public String getName() {
        return "Prepare disable ob cluster ssl authentication";
    }

    @Override
    ObClusterStatus getFormerStatus() {
        return ObClusterStatus.RUNNING;
    }

    @Override
    ObClusterStatus getWorkStatus() {
        return ObClusterStatus.SSL_DISABLING;
    }

    @Override
    ObClusterStatus getTargetStatus() {
        return ObClusterStatus.RUNNING;
    }

}
